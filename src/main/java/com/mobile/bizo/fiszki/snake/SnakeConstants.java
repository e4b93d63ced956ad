/*
 * Fixes the board at 17 x 8 cells of 42 px each, so each layer spans 714 x 336 pixels.
 */
package com.mobile.bizo.fiszki.snake;

/**
 * Board geometry: each of the two layers is COLUMNS x ROWS cells of CELL_SIZE pixels, x growing to
 * the right and y downward.
 */
public interface SnakeConstants {
	public static final int COLUMNS = 17;
	public static final int ROWS = 8;
	public static final int CELL_SIZE = 42;
}
