/*
 * Read-only cell coordinates and layer, compared by isInSameCell in AnimatedCellEntity.
 */
package com.mobile.bizo.fiszki.snake;

/**
 * Something placed in a board cell on one of the layers.
 */
public interface ICellEntity {
	public int getCellX();

	public int getCellY();

	public int getLayer();
}
