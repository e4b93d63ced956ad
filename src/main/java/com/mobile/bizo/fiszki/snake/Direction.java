/*
 * Four board directions, each with a strip column index and a value used for turn tiles, plus
 * static helpers for the opposite direction and for one-step coordinate changes.
 */
package com.mobile.bizo.fiszki.snake;

/**
 * Moving direction on the board (y grows downward). index is the direction's column in the snake
 * part strips; value is chosen so the sum of two perpendicular directions picks the turn tile in
 * SnakeTurnPart (up+left 1, up+right 3, down+right 6, down+left 4).
 */
public enum Direction {
	UP(0, 1), RIGHT(1, 2), DOWN(2, 4), LEFT(3, 0);

	private final int index;
	private final int value;

	private Direction(int index, int value) {
		this.index = index;
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	public int getValue() {
		return value;
	}

	public static Direction opposite(Direction direction) {
		switch (direction) {
			case UP:
				return DOWN;
			case DOWN:
				return UP;
			case LEFT:
				return RIGHT;
			default:
				// Only RIGHT reaches this default, since the other three are matched above.
				return LEFT;
		}
	}

	public static int addToX(Direction direction, int x) {
		// Steps one cell with no bounds check, so LEFT from x 0 gives -1.
		return direction == LEFT ? x - 1 : (direction == RIGHT ? x + 1 : x);
	}

	public static int addToY(Direction direction, int y) {
		// y grows downward, so UP subtracts.
		return direction == UP ? y - 1 : (direction == DOWN ? y + 1 : y);
	}
}
