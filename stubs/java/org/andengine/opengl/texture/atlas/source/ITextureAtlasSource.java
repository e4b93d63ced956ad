// Stand-in for AndEngine's ITextureAtlasSource: an image's place and size in an atlas.
package org.andengine.opengl.texture.atlas.source;

public interface ITextureAtlasSource {
	public int getTextureX();
	public int getTextureY();
	public void setTextureX(int pTextureX);
	public void setTextureY(int pTextureY);
	public int getTextureWidth();
	public int getTextureHeight();
}
