/*
 * Base for animated board items that keep a cell column, row and layer alongside their pixel
 * position. setCell moves the sprite and updates the cell together, and isInSameCell compares all
 * three values with any ICellEntity.
 */
package com.mobile.bizo.fiszki.snake;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Animated sprite bound to a board cell. Its position is in board coordinates: the top-left of
 * cell (x, y) is at (x * CELL_SIZE, y * CELL_SIZE).
 */
public abstract class AnimatedCellEntity extends AnimatedSprite implements ICellEntity, SnakeConstants {

	/**
	 * Writing these fields directly does not move the sprite; only setCell changes both.
	 */
	protected int mCellX, mCellY, layer;

	public AnimatedCellEntity(int cellX, int cellY, int width, int height, int layer, TiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
		// With CELL_SIZE 42, cell (2, 3) starts at pixel (84, 126); width and height are passed
		// separately.
		super(cellX * CELL_SIZE, cellY * CELL_SIZE, width, height, pTiledTextureRegion, pVertexBufferObjectManager);
		this.mCellX = cellX;
		this.mCellY = cellY;
		this.layer = layer;
	}

	@Override
	public int getCellX() {
		return mCellX;
	}

	@Override
	public int getCellY() {
		return mCellY;
	}

	@Override
	public int getLayer() {
		return layer;
	}

	/**
	 * Stores the cell and layer and moves the sprite onto the cell.
	 */
	public void setCell(int cellX, int cellY, int layer) {
		this.mCellX = cellX;
		this.mCellY = cellY;
		this.layer = layer;
		setPosition(cellX * CELL_SIZE, cellY * CELL_SIZE);
	}

	public boolean isInSameCell(ICellEntity entity) {
		// The layer must match too, so the same cell on the other layer counts as a different
		// cell.
		return entity.getLayer() == layer && entity.getCellX() == mCellX && entity.getCellY() == mCellY;
	}
}
