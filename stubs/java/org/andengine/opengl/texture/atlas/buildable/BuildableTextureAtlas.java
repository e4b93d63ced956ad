// Stand-in for AndEngine's BuildableTextureAtlas: collects sources, and build() has a builder place them in the
// wrapped atlas, then moves each source's region to its place.
package org.andengine.opengl.texture.atlas.buildable;

import java.util.ArrayList;
import java.util.List;

import org.andengine.opengl.texture.atlas.ITextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder.TextureAtlasBuilderException;
import org.andengine.opengl.texture.atlas.source.ITextureAtlasSource;

public class BuildableTextureAtlas<S extends ITextureAtlasSource, T extends ITextureAtlas<S>> implements ITextureAtlas<S> {
	protected final T mTextureAtlas;
	private final List<S> mSourcesToPlace = new ArrayList<S>();
	private final List<Runnable> mPlacedCallbacks = new ArrayList<Runnable>();

	public BuildableTextureAtlas(final T pTextureAtlas) {
		this.mTextureAtlas = pTextureAtlas;
	}

	/** pPlacedCallback runs once build() has given the source its place. */
	public void addTextureAtlasSource(final S pTextureAtlasSource, final Runnable pPlacedCallback) {
		this.mSourcesToPlace.add(pTextureAtlasSource);
		this.mPlacedCallbacks.add(pPlacedCallback);
	}

	public BuildableTextureAtlas<S, T> build(final ITextureAtlasBuilder<S, ?> pTextureAtlasBuilder) throws TextureAtlasBuilderException {
		pTextureAtlasBuilder.build(this.getWidth(), this.getHeight(), this.mSourcesToPlace);
		// In AndEngine the builder adds each source to the atlas and runs its callback; here the
		// builder only sets positions, and this loop does both in the order the sources were
		// added.
		for(int i = 0; i < this.mSourcesToPlace.size(); i++) {
			final S source = this.mSourcesToPlace.get(i);
			this.mTextureAtlas.addTextureAtlasSource(source, source.getTextureX(), source.getTextureY());
			this.mPlacedCallbacks.get(i).run();
		}
		this.mSourcesToPlace.clear();
		this.mPlacedCallbacks.clear();
		return this;
	}

	@Override
	public void addTextureAtlasSource(final S pTextureAtlasSource, final int pTextureX, final int pTextureY) {
		this.mTextureAtlas.addTextureAtlasSource(pTextureAtlasSource, pTextureX, pTextureY);
	}

	@Override
	public void clearTextureAtlasSources() {
		this.mTextureAtlas.clearTextureAtlasSources();
		this.mSourcesToPlace.clear();
		this.mPlacedCallbacks.clear();
	}

	@Override
	public void setTextureAtlasStateListener(final ITextureAtlasStateListener<S> pTextureAtlasStateListener) {
		this.mTextureAtlas.setTextureAtlasStateListener(pTextureAtlasStateListener);
	}

	@Override
	public int getWidth() {
		return this.mTextureAtlas.getWidth();
	}

	@Override
	public int getHeight() {
		return this.mTextureAtlas.getHeight();
	}

	@Override
	public void load() {
		this.mTextureAtlas.load();
	}

	@Override
	public void loadToHardware() {
		this.mTextureAtlas.loadToHardware();
	}
}
