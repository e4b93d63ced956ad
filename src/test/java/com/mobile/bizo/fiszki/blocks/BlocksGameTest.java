/*
 * Tests the Blocks game through AppDriver taps and the static state of Board and BlocksActivity.
 * Board.saveTextureNumbers returns the colour grid as 11 columns of 7 rows, and
 * Board.loadColorNumbers replaces it, so a test can set an exact board. BlocksActivity exposes the
 * score and the time indicator, which the taps change directly.
 */
package com.mobile.bizo.fiszki.blocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.TestScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Blocks from the casual games menu: 11 columns of 7 blocks (62x64) on the board at x 116. */
@RunWith(RobolectricTestRunner.class)
public class BlocksGameTest {

	/** The menu, with the day's repetitions at the casual games' limit as learning games count them; then Games, the casual button, Blocks, tutorial and start. */
	private static AppDriver startBlocks() {
		AppDriver app = new AppDriver().toMenu();
		app.setTodayRepetitions(MainActivity.CASUAL_GAME_BLOCK_LIMIT);
		// Today's repetitions are set to CASUAL_GAME_BLOCK_LIMIT before the menu opens the casual
		// games, so Blocks is not blocked.
		return app.openGame(1000, 2, 590, 235, 400, 428, 142, 210);
	}

	private static void tapBlock(AppDriver app, int column, int row) {
		// Taps the centre of a cell; column 8, row 5 gives x = 116 + 496 + 31 = 643, y = 320 + 32
		// = 352.
		app.tap(116 + column * 62 + 31, row * 64 + 32);
	}

	@Test
	public void aTouchedGroupScoresAndTheClockEndsTheRound() {
		AppDriver app = startBlocks();
		List<List<Integer>> grid = Board.saveTextureNumbers();
		int cell = 0;
		// Scans cells by index = column * 7 + row until one matches the block below it (row < 6)
		// or the block right of it (index < 70, so column < 10). For example, index 9 is column 1,
		// row 2.
		while (!grid.get(cell / 7).get(cell % 7).equals(cell % 7 < 6 ? grid.get(cell / 7).get(cell % 7 + 1) : null)
				&& !grid.get(cell / 7).get(cell % 7).equals(cell < 70 ? grid.get(cell / 7 + 1).get(cell % 7) : null)) {
			cell++;
		}
		tapBlock(app, cell / 7, cell % 7);
		TestScreen.run(500);
		int score = BlocksActivity.getScore();
		// The smallest group, a pair, scores at least 20.
		assertTrue(score >= 20);
		String screen = app.screen();
		assertTrue(screen, screen.contains("text \"" + score + "\""));
		// All 77 cells are drawn again after the group is removed, so the board refills.
		assertEquals(77, screen.split("gfx/blocks/block\\d?\\.png").length - 1);
		assertFalse(screen, screen.contains("ResultDialog"));

		// Sixty simulated seconds run the clock out into the result dialog.
		TestScreen.run(60000);
		screen = app.screen();
		assertTrue(screen, screen.contains("ResultDialog") && screen.contains("Score: " + score) && screen.contains("Best: " + score));
	}

	@Test
	public void onlyJoinedBlocksOfOneColourFormAGroup() {
		AppDriver app = startBlocks();
		// A checkerboard of colours 0 and 1, with a vertical pair of 2 at column 0, a T of four 3s around (5,3),
		// a lone 2 at (8,5) and two 3s touching only at a corner, (9,0) and (10,1).
		List<List<Integer>> grid = new ArrayList<List<Integer>>();
		for (int c = 0; c < 11; c++) {
			grid.add(new ArrayList<Integer>());
			for (int r = 0; r < 7; r++) {
				// (c + r) % 2 alternates colours in both directions, so no two neighbouring blocks
				// share a colour except where set below.
				grid.get(c).add((c + r) % 2);
			}
		}
		grid.get(0).set(0, 2);
		grid.get(0).set(1, 2);
		for (int[] cell : new int[][] {{4, 3}, {5, 3}, {6, 3}, {5, 4}, {9, 0}, {10, 1}}) {
			grid.get(cell[0]).set(cell[1], 3);
		}
		grid.get(8).set(5, 2);
		Board.loadColorNumbers(grid);

		TestScreen.run(3100);
		String screen = app.screen();
		// After 3.1 s the only vertical pair, the 2s at column 0 rows 0 and 1, is marked with
		// block_vertical.png at y 0 and 64.
		assertTrue(screen, screen.contains("block_vertical.png at 116,0") && screen.contains("block_vertical.png at 116,64"));

		float time = BlocksActivity.getTimeIndicator().getProgress();
		tapBlock(app, 8, 5);
		tapBlock(app, 9, 0);
		// The two lone blocks score nothing and leave the board as it was. Together they take 4
		// from the time indicator, and the marker disappears.
		assertEquals(time - 4, BlocksActivity.getTimeIndicator().getProgress(), 0.001f);
		assertEquals(0, (int) BlocksActivity.getScore());
		assertEquals(grid, Board.saveTextureNumbers());
		assertFalse(app.screen().contains("block_vertical.png"));

		// The T of four 3s scores 40.
		tapBlock(app, 5, 4);
		assertEquals(40, (int) BlocksActivity.getScore());
		List<List<Integer>> after = Board.saveTextureNumbers();
		// Column 5 lost rows 3 and 4, so rows 0 to 2 fall by two and rows 5 to 6 stay. Column 4
		// lost row 3, so its rows 0 to 2 fall by one. Columns 3 and 7 are untouched.
		assertEquals(grid.get(5).subList(0, 3), after.get(5).subList(2, 5));
		assertEquals(grid.get(5).subList(5, 7), after.get(5).subList(5, 7));
		assertEquals(grid.get(4).subList(0, 3), after.get(4).subList(1, 4));
		assertEquals(grid.get(6).subList(4, 7), after.get(6).subList(4, 7));
		assertEquals(Arrays.asList(grid.get(3), grid.get(7)), Arrays.asList(after.get(3), after.get(7)));
	}
}
