// Stand-in for AndEngine's TiledTextureRegion: one TextureRegion per tile; the whole-region size is tile 0's;
// toString() gives the asset it was made from, and each tile's the asset and its index.
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public class TiledTextureRegion implements ITiledTextureRegion {
	protected final ITexture mTexture;
	protected final ITextureRegion[] mTextureRegions;
	protected String mName;

	public TiledTextureRegion(final ITexture pTexture, final ITextureRegion... pTextureRegions) {
		this.mTexture = pTexture;
		this.mTextureRegions = pTextureRegions;
	}

	public static TiledTextureRegion create(final ITexture pTexture, final int pTextureX, final int pTextureY, final int pTextureWidth, final int pTextureHeight, final int pTileColumns, final int pTileRows) {
		final ITextureRegion[] regions = new ITextureRegion[pTileColumns * pTileRows];
		final float tileWidth = (float) pTextureWidth / pTileColumns;
		final float tileHeight = (float) pTextureHeight / pTileRows;
		for(int row = 0; row < pTileRows; row++) {
			for(int column = 0; column < pTileColumns; column++) {
				regions[row * pTileColumns + column] = new TextureRegion(pTexture, pTextureX + column * tileWidth, pTextureY + row * tileHeight, tileWidth, tileHeight);
			}
		}
		return new TiledTextureRegion(pTexture, regions);
	}

	@Override
	public int getTileCount() {
		return this.mTextureRegions.length;
	}

	@Override
	public ITextureRegion getTextureRegion(final int pTileIndex) {
		return this.mTextureRegions[pTileIndex];
	}

	@Override
	public float getWidth(final int pTileIndex) {
		return this.mTextureRegions[pTileIndex].getWidth();
	}

	@Override
	public float getHeight(final int pTileIndex) {
		return this.mTextureRegions[pTileIndex].getHeight();
	}

	@Override
	public void setTexturePosition(final int pTileIndex, final float pTextureX, final float pTextureY) {
		this.mTextureRegions[pTileIndex].setTexturePosition(pTextureX, pTextureY);
	}

	@Override
	public void setTextureSize(final int pTileIndex, final float pWidth, final float pHeight) {
		this.mTextureRegions[pTileIndex].setTextureSize(pWidth, pHeight);
	}

	@Override
	public float getTextureX() {
		// The whole-region getters and setters always use tile 0; AndEngine's use the region's
		// current tile index, which this class lacks.
		return this.mTextureRegions[0].getTextureX();
	}

	@Override
	public float getTextureY() {
		return this.mTextureRegions[0].getTextureY();
	}

	@Override
	public float getWidth() {
		return this.mTextureRegions[0].getWidth();
	}

	@Override
	public float getHeight() {
		return this.mTextureRegions[0].getHeight();
	}

	@Override
	public void setTexturePosition(final float pTextureX, final float pTextureY) {
		this.mTextureRegions[0].setTexturePosition(pTextureX, pTextureY);
	}

	@Override
	public void setTextureSize(final float pWidth, final float pHeight) {
		this.mTextureRegions[0].setTextureSize(pWidth, pHeight);
	}

	@Override
	public ITexture getTexture() {
		return this.mTexture;
	}

	@Override
	public TiledTextureRegion deepCopy() {
		final ITextureRegion[] copies = new ITextureRegion[this.mTextureRegions.length];
		for(int i = 0; i < copies.length; i++) {
			copies[i] = this.mTextureRegions[i].deepCopy();
		}
		final TiledTextureRegion copy = new TiledTextureRegion(this.mTexture, copies);
		copy.mName = this.mName;
		return copy;
	}

	/** Names the region after its asset, and each unnamed tile after the asset and its index. */
	public void setName(final String pName) {
		this.mName = pName;
		for (int i = 0; i < this.mTextureRegions.length; i++) {
			if (this.mTextureRegions[i] instanceof TextureRegion && ((TextureRegion) this.mTextureRegions[i]).mName == null) {
				((TextureRegion) this.mTextureRegions[i]).setName(pName + " tile " + i);
			}
		}
	}

	@Override
	public String toString() {
		return this.mName != null ? this.mName : super.toString();
	}
}
