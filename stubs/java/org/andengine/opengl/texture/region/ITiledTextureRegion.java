// Stand-in for AndEngine's ITiledTextureRegion: a region split into equal tiles.
package org.andengine.opengl.texture.region;

public interface ITiledTextureRegion extends ITextureRegion {
	public int getTileCount();
	public ITextureRegion getTextureRegion(int pTileIndex);
	public float getWidth(int pTileIndex);
	public float getHeight(int pTileIndex);
	public void setTexturePosition(int pTileIndex, float pTextureX, float pTextureY);
	public void setTextureSize(int pTileIndex, float pWidth, float pHeight);
	@Override
	public ITiledTextureRegion deepCopy();
}
