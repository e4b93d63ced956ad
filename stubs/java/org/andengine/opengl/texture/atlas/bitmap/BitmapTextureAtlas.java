// Stand-in for AndEngine's BitmapTextureAtlas: records its sources; loading to hardware opens each source's image
// (a failing one goes to the listener's onTextureAtlasSourceLoadExeption, or is thrown when there is no listener)
// and then tells the listener onLoadedToHardware.
package org.andengine.opengl.texture.atlas.bitmap;

import java.util.ArrayList;
import java.util.List;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.atlas.ITextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

public class BitmapTextureAtlas implements ITextureAtlas<IBitmapTextureAtlasSource> {
	private final TextureManager mTextureManager;
	private final int mWidth;
	private final int mHeight;
	private final List<IBitmapTextureAtlasSource> mTextureAtlasSources = new ArrayList<IBitmapTextureAtlasSource>();
	private ITextureAtlasStateListener<IBitmapTextureAtlasSource> mTextureAtlasStateListener;

	public BitmapTextureAtlas(final TextureManager pTextureManager, final int pWidth, final int pHeight) {
		this.mTextureManager = pTextureManager;
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	@Override
	public int getWidth() {
		return this.mWidth;
	}

	@Override
	public int getHeight() {
		return this.mHeight;
	}

	@Override
	public void addTextureAtlasSource(final IBitmapTextureAtlasSource pTextureAtlasSource, final int pTextureX, final int pTextureY) {
		if(pTextureX < 0 || pTextureY < 0 || pTextureX + pTextureAtlasSource.getTextureWidth() > this.mWidth || pTextureY + pTextureAtlasSource.getTextureHeight() > this.mHeight) {
			throw new IllegalArgumentException("Source lies outside the atlas.");
		}
		pTextureAtlasSource.setTextureX(pTextureX);
		pTextureAtlasSource.setTextureY(pTextureY);
		this.mTextureAtlasSources.add(pTextureAtlasSource);
		this.mTextureManager.requestUpdate(this);
	}

	@Override
	public void clearTextureAtlasSources() {
		this.mTextureAtlasSources.clear();
		this.mTextureManager.requestUpdate(this);
	}

	@Override
	public void setTextureAtlasStateListener(final ITextureAtlasStateListener<IBitmapTextureAtlasSource> pTextureAtlasStateListener) {
		this.mTextureAtlasStateListener = pTextureAtlasStateListener;
	}

	@Override
	public void load() {
		this.mTextureManager.loadTexture(this);
	}

	@Override
	public void loadToHardware() {
		final ITextureAtlasStateListener<IBitmapTextureAtlasSource> listener = this.mTextureAtlasStateListener;
		for(final IBitmapTextureAtlasSource source : new ArrayList<IBitmapTextureAtlasSource>(this.mTextureAtlasSources)) {
			try {
				// Only opens the asset; AndEngine decodes the bitmap here and writes it into the
				// GL texture, with the same listener-or-throw handling of a NullPointerException.
				source.onLoadBitmap();
				if(listener != null) {
					listener.onTextureAtlasSourceLoaded(this, source);
				}
			} catch (final NullPointerException e) {
				if(listener == null) {
					throw e;
				}
				listener.onTextureAtlasSourceLoadExeption(this, source, e);
			}
		}
		if(listener != null) {
			listener.onLoadedToHardware(this);
		}
	}
}
