/*
 * Keeps one taken-grid per layer key, indexed [x][y]. setUsed and setFree mark cells, and reset
 * clears every layer. getRandomFreeCell collects every cell that is free, not excluded and, with
 * skipEmpty, free on all layers, then picks one uniformly at random and marks it taken.
 */
package com.mobile.bizo.fiszki.snake;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Which cells of each layer are taken. All cells start free. Cells outside the board are never
 * taken, so marking them does nothing.
 */
public class FreeCells implements SnakeConstants {

	/**
	 * Keys are the layers given to the constructor, and mark ignores any other layer.
	 */
	private final Map<Integer, boolean[][]> usedCells = new HashMap<Integer, boolean[][]>();

	private final Random random = new Random();

	public FreeCells(int[] layers) {
		for (int layer : layers) {
			// A repeated layer in the array just replaces its grid with an equal empty one.
			usedCells.put(layer, new boolean[COLUMNS][ROWS]);
		}
	}

	public void reset() {
		for (boolean[][] cells : usedCells.values()) {
			for (boolean[] column : cells) {
				Arrays.fill(column, false);
			}
		}
	}

	public void setUsed(int layer, int x, int y) {
		mark(layer, x, y, true);
	}

	public void setFree(int layer, int x, int y) {
		mark(layer, x, y, false);
	}

	private void mark(int layer, int x, int y, boolean used) {
		// Unknown layers and cells off the board are ignored without error.
		if (usedCells.containsKey(layer) && isOnBoard(x, y)) {
			usedCells.get(layer)[x][y] = used;
		}
	}

	private boolean isOnBoard(int x, int y) {
		return x >= 0 && x < COLUMNS && y >= 0 && y < ROWS;
	}

	public CellObject.Cell getRandomFreeCell(int layer, boolean skipEmpty) {
		return getRandomFreeCell(layer, skipEmpty, new ArrayList<CellObject.Cell>());
	}

	/**
	 * Picks at random a free cell of layer that is not in excluded and marks it taken. With
	 * skipEmpty the cell must be free on every layer. Returns null when there is no such cell.
	 */
	public CellObject.Cell getRandomFreeCell(int layer, boolean skipEmpty, List<CellObject.Cell> excluded) {
		// layer must be one given to the constructor, since its grid is read directly.
		boolean[][] cells = usedCells.get(layer);
		// Exclusions go into a scratch grid so each candidate check is a single lookup; exclusions
		// for another layer or off the board are dropped.
		boolean[][] blocked = new boolean[COLUMNS][ROWS];
		for (CellObject.Cell cell : excluded) {
			if (cell.layer == layer && isOnBoard(cell.x, cell.y)) {
				blocked[cell.x][cell.y] = true;
			}
		}
		List<CellObject.Cell> candidates = new ArrayList<CellObject.Cell>();
		for (int x = 0; x < COLUMNS; x++) {
			for (int y = 0; y < ROWS; y++) {
				// With skipEmpty, a cell taken on any layer, the other layer included, is skipped.
				if (!cells[x][y] && !blocked[x][y] && (!skipEmpty || isFreeOnEveryLayer(x, y))) {
					candidates.add(new CellObject.Cell(layer, x, y));
				}
			}
		}
		if (candidates.isEmpty()) {
			return null;
		}
		// The pick is uniform over the candidates, so with 3 candidates each has a 1/3 chance.
		CellObject.Cell cell = candidates.get(random.nextInt(candidates.size()));
		// The chosen cell is marked taken before it is returned, so later calls won't return it
		// again until it is freed.
		setUsed(layer, cell.x, cell.y);
		return cell;
	}

	private boolean isFreeOnEveryLayer(int x, int y) {
		for (boolean[][] cells : usedCells.values()) {
			// The queried layer is checked here as well.
			if (cells[x][y]) {
				return false;
			}
		}
		return true;
	}
}
