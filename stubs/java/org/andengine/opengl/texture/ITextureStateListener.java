// Stand-in for AndEngine's ITextureStateListener.
package org.andengine.opengl.texture;

public interface ITextureStateListener {
	public void onLoadedToHardware(ITexture pTexture);
	public void onUnloadedFromHardware(ITexture pTexture);
}
