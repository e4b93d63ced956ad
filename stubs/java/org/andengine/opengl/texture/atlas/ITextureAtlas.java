// Stand-in for AndEngine's ITextureAtlas: a texture made of sources, with a state listener.
package org.andengine.opengl.texture.atlas;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.ITextureStateListener;
import org.andengine.opengl.texture.atlas.source.ITextureAtlasSource;

public interface ITextureAtlas<T extends ITextureAtlasSource> extends ITexture {
	public void addTextureAtlasSource(T pTextureAtlasSource, int pTextureX, int pTextureY);
	public void clearTextureAtlasSources();
	public void setTextureAtlasStateListener(ITextureAtlasStateListener<T> pTextureAtlasStateListener);

	public interface ITextureAtlasStateListener<T extends ITextureAtlasSource> extends ITextureStateListener {
		public void onTextureAtlasSourceLoaded(ITextureAtlas<T> pTextureAtlas, T pTextureAtlasSource);
		public void onTextureAtlasSourceLoadExeption(ITextureAtlas<T> pTextureAtlas, T pTextureAtlasSource, Throwable pThrowable);
	}
}
