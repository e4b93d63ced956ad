// Stand-in for AndEngine's ITextureRegion: a rectangle of a texture; its size is the source image's size.
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public interface ITextureRegion {
	public float getTextureX();
	public float getTextureY();
	public float getWidth();
	public float getHeight();
	public void setTexturePosition(float pTextureX, float pTextureY);
	public void setTextureSize(float pWidth, float pHeight);
	public ITexture getTexture();
	public ITextureRegion deepCopy();
}
