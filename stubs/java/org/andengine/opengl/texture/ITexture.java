// Stand-in for AndEngine's ITexture: "loading to hardware" only tells the texture's state listener.
package org.andengine.opengl.texture;

public interface ITexture {
	public int getWidth();
	public int getHeight();
	public void load();
	public void loadToHardware();
}
