/*
 * Creates and loads a fixed set of reusable AndEngine texture atlases up front: lists of small
 * (1024 by 256), medium (1024 by 512) and large (1024 by 1024) atlases, plus one atlas each for
 * the splash, games wheel, result dialog and tutorial. Callers obtain an atlas by kind and index,
 * and obtaining clears its previous sources, so an atlas is meant to be filled by one user at a
 * time. A pool listener learns when a pooled atlas is obtained and when one is loaded to hardware;
 * the four single atlases bypass both notifications.
 */
package com.mobile.bizo.fiszki;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.atlas.ITextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

public class TextureAtlasesPool {

	public interface ITextureAtlasesPoolListener {
		public void onObtainAtlas(BuildableBitmapTextureAtlas atlas);
		public void onAtlasLoadedToHardware(BuildableBitmapTextureAtlas atlas);
	}
	
	private TextureManager textureManager;
	private BuildableBitmapTextureAtlas splashAtlas;
	private BuildableBitmapTextureAtlas gamesWheelAtlas;
	private BuildableBitmapTextureAtlas resultDialogAtlas;
	private BuildableBitmapTextureAtlas tutorialAtlas;
	private List<BuildableBitmapTextureAtlas> smallAtlases;
	private List<BuildableBitmapTextureAtlas> mediumAtlases;
	private List<BuildableBitmapTextureAtlas> largeAtlases;
	private ITextureAtlasesPoolListener listener;
	
	/**
	 * Instantiate with default pool of 2 small, 2 medium and 2 large atlases.
	 */
	public TextureAtlasesPool(TextureManager textureManager) {
		// Six pooled atlases plus the four single ones are all created and loaded at construction.
		this(textureManager, 2, 2, 2);
	}
	
	public TextureAtlasesPool(TextureManager textureManager, int smallAtlasesPoolSize, int mediumAtlasesPoolSize, int largeAtlasesPoolSize) {
		this.textureManager = textureManager;
		
		smallAtlases = new ArrayList<BuildableBitmapTextureAtlas>();
		loadAtlases(smallAtlases, 1024, 256, smallAtlasesPoolSize);
		
		mediumAtlases = new ArrayList<BuildableBitmapTextureAtlas>();
		loadAtlases(mediumAtlases, 1024, 512, mediumAtlasesPoolSize);
		
		largeAtlases = new ArrayList<BuildableBitmapTextureAtlas>();
		loadAtlases(largeAtlases, 1024, 1024, largeAtlasesPoolSize);
		
		// Single instances of atlases
		splashAtlas = new BuildableBitmapTextureAtlas(textureManager, 280, 140); 
		splashAtlas.load();
		gamesWheelAtlas = new BuildableBitmapTextureAtlas(textureManager, 1024, 320);
		gamesWheelAtlas.load();
		resultDialogAtlas = new BuildableBitmapTextureAtlas(textureManager, 512 + 256, 570);
		resultDialogAtlas.load();
		// 440 by 300, the height being 256 + 32 + 12.
		tutorialAtlas = new BuildableBitmapTextureAtlas(textureManager, 440, 256 + 32 + 12);
		tutorialAtlas.load();
	}
	
	/**
	 * Installs a hardware-load callback on every pooled atlas, replacing any state listener it
	 * had; the four single atlases get none.
	 */
	public void setTextureAtlasesPoolListener(final ITextureAtlasesPoolListener listener) {
		this.listener = listener;
		
		List<List<BuildableBitmapTextureAtlas>> allAtlases = new ArrayList<List<BuildableBitmapTextureAtlas>>();
		Collections.addAll(allAtlases, smallAtlases, mediumAtlases, largeAtlases);
		
		// The final loop variable lets each callback report the atlas it belongs to.
		for(List<BuildableBitmapTextureAtlas> atlases : allAtlases)
			for(final BuildableBitmapTextureAtlas atlas : atlases)
				atlas.setTextureAtlasStateListener(new ITextureAtlas.ITextureAtlasStateListener<IBitmapTextureAtlasSource>() {
					@Override public void onTextureAtlasSourceLoadExeption(ITextureAtlas<IBitmapTextureAtlasSource> pTextureAtlas, IBitmapTextureAtlasSource pTextureAtlasSource, Throwable pThrowable) {}
					@Override public void onTextureAtlasSourceLoaded(ITextureAtlas<IBitmapTextureAtlasSource> pTextureAtlas, IBitmapTextureAtlasSource pTextureAtlasSource) {}
					@Override public void onUnloadedFromHardware(ITexture pTexture) {}
					
					@Override
					public void onLoadedToHardware(ITexture pTexture) {
						listener.onAtlasLoadedToHardware(atlas);
					}
				});	
	}
	
	/**
	 * Each atlas is width by height; a pool size of 0 leaves the list empty.
	 */
	private void loadAtlases(List<BuildableBitmapTextureAtlas> atlasesList, int width, int height, int poolSize) {
		// Each atlas is added to the list before load is called, and the list's order fixes which
		// index a caller later obtains.
		for(int i = 0; i < poolSize; ++i) {
			BuildableBitmapTextureAtlas newAtlas = new BuildableBitmapTextureAtlas(textureManager, width, height);
			atlasesList.add(newAtlas);
			newAtlas.load();
		}
	}
	
	public int getSmallCount() {
		return smallAtlases.size();	
	}
	
	public int getMediumCount() {
		return mediumAtlases.size();	
	}
	
	public int getLargeCount() {
		return largeAtlases.size();
	}
	
	private BuildableBitmapTextureAtlas obtainAtlas(List<BuildableBitmapTextureAtlas> atlasesList, int index) {
		// Only the upper bound is checked here; a negative index fails inside List.get with
		// IndexOutOfBoundsException instead.
		if(index >= atlasesList.size())
			throw new IllegalArgumentException("Atlas out of range");
		
		BuildableBitmapTextureAtlas atlas = atlasesList.get(index);
		// Drops whatever sources a previous user added, so obtaining the same index again discards
		// that user's regions on the next build.
		atlas.clearTextureAtlasSources();
		
		// The pool listener is notified after clearing, so it sees an empty atlas.
		if(listener != null)
			listener.onObtainAtlas(atlas);
		
		return atlas;
	}
	
	public BuildableBitmapTextureAtlas obtainSmallAtlas(int index) {
		return obtainAtlas(smallAtlases, index);
	}
	
	public BuildableBitmapTextureAtlas obtainMediumAtlas(int index) {
		return obtainAtlas(mediumAtlases, index);
	}
	
	public BuildableBitmapTextureAtlas obtainLargeAtlas(int index) {
		return obtainAtlas(largeAtlases, index);
	}
	
	public BuildableBitmapTextureAtlas obtainSplashAtlas() {
		// Single atlases are cleared the same way but trigger no listener call.
		splashAtlas.clearTextureAtlasSources();
		return splashAtlas;
	}
	
	public BuildableBitmapTextureAtlas obtainGamesWheelAtlas() {
		gamesWheelAtlas.clearTextureAtlasSources();
		return gamesWheelAtlas;
	}
	
	public BuildableBitmapTextureAtlas obtainResultDialogAtlas() {
		resultDialogAtlas.clearTextureAtlasSources();
		return resultDialogAtlas;
	}	
	
	public BuildableBitmapTextureAtlas obtainTutorialAtlas() {
		tutorialAtlas.clearTextureAtlasSources();
		return tutorialAtlas;
	}	

}
