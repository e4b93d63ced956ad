/*
 * Plays the Snake game through AppDriver and reads each frame as the screen's text dump. SPRITE
 * and TEXT pull asset names, letters and pixel positions out of that dump, and steer turns them
 * into board cells and taps the turn that breadth-first distances favour. play repeats steer
 * between short runs of the game until a condition on the screen holds. The words table, read
 * through app.sql, gives each question's answer, and the repetitions table shows how the word was
 * recorded. The last three tests build Snake and FreeCells by hand, with no app, to check steps,
 * deaths, save and load, and where letters may be placed.
 */
package com.mobile.bizo.fiszki.snake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.TestScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Snake from the learning games menu, steered by taps read off the screen. */
@RunWith(RobolectricTestRunner.class)
public class SnakeGameTest {
	/**
	 * Group 1 is the asset name under gfx/snake, 2 the tile index of a tiled sprite, and 3 and 4
	 * its pixel x and y. Group 5 is the single letter of a text two lines below the sprite, which
	 * a board letter carries as a child; it is null for any other sprite.
	 */
	private static final Pattern SPRITE = Pattern.compile("sprite gfx/snake/(\\w+)\\.png(?: tile (\\d+))? at (-?\\d+),(-?\\d+)(?:\n  sprite[^\n]*\n  text \"(.)\")?");
	/**
	 * Group 1 is the shown text, and groups 2 and 3 are its pixel x and y.
	 */
	private static final Pattern TEXT = Pattern.compile("text \"([^\"]*)\" at (-?\\d+),(-?\\d+)");
	/**
	 * Indexed by the direction number that steer reads from the head's tile: 0 up, 1 right, 2
	 * down, 3 left. The order is clockwise, so (d + 1) % 4 is a right turn and (d + 3) % 4 a left
	 * one.
	 */
	private static final int[][] STEPS = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };

	/** The menu's Games, the Snake tile, the three tutorial pages and tap-to-start. */
	public static AppDriver startSnake() {
		return new AppDriver().toMenu().openGame(500, 4, 540, 210, 480, 200);
	}

	/** The shown texts that are a word's translation: the question. */
	public static String question(AppDriver app, String screen) {
		Matcher text = TEXT.matcher(screen);
		while (text.find()) {
			// One-character texts are answer tiles, and y < 80 keeps to the top strip. The words
			// lookup rules out any other text there, and the first text passing all three checks
			// wins.
			if (text.group(1).length() > 1 && Integer.parseInt(text.group(3)) < 80
					&& !"0".equals(app.sql("SELECT count(*) FROM words WHERE EN = ?", text.group(1)))) {
				return text.group(1);
			}
		}
		// Null while no question is shown, and the first test compares with first.equals, so a
		// vanished question also ends its wait.
		return null;
	}

	/**
	 * The score is the first text in the bottom-left corner, with y at least 430 and x under 415.
	 * A screen without one fails with an AssertionError carrying the whole screen, so the failing
	 * frame is printed.
	 */
	static int score(String screen) {
		Matcher text = TEXT.matcher(screen);
		while (text.find()) {
			if (Integer.parseInt(text.group(3)) >= 430 && Integer.parseInt(text.group(2)) < 415) {
				return Integer.parseInt(text.group(1));
			}
		}
		throw new AssertionError(screen);
	}

	/** Answer letters uncovered on the tiles at the top. */
	static int uncovered(String screen) {
		int count = 0;
		Matcher text = TEXT.matcher(screen);
		while (text.find()) {
			// Single characters above y = 60 and right of x = 300 are the top tiles' letters. The
			// first test uses this count as the index of the next answer letter to chase.
			count += text.group(1).length() == 1 && Integer.parseInt(text.group(3)) < 60 && Integer.parseInt(text.group(2)) > 300 ? 1 : 0;
		}
		return count;
	}

	/**
	 * One step of a player chasing the target, a board letter or a sprite by its asset name (or none):
	 * turns toward it, around walls, the snake, the tunnel, coins and other letters.
	 */
	static void steer(AppDriver app, String screen, String target) {
		// -1 marks a head or target not found on this screen.
		int hx = -1, hy = -1, dir = 0, tx = -1, ty = -1;
		// The board is 17 cells wide and 8 high.
		boolean[][] blocked = new boolean[17][8];
		Matcher sprite = SPRITE.matcher(screen);
		while (sprite.find()) {
			// Cells are 42 pixels and the board starts at pixel (52, 92), so a sprite at (136,
			// 134) is cell (2, 1). Division truncates toward zero, so an x from 11 to 51 still
			// gives column 0.
			int x = (Integer.parseInt(sprite.group(3)) - 52) / 42, y = (Integer.parseInt(sprite.group(4)) - 92) / 42;
			String name = sprite.group(1);
			if (name.equals("head")) {
				hx = x;
				hy = y;
				dir = Integer.parseInt(sprite.group(2)) % 4;
			} else if ((name.equals("board_letters") ? sprite.group(5) : name).equals(target) && tx < 0) {
				tx = x;
				ty = y;
			} else if (name.matches("body|tail|turn|snake_.*|board_.*|tile_animation") && x >= 0 && x < 17 && y >= 0 && y < 8) {
				blocked[x][y] = true;
			}
		}
		// With no head on the board, for instance while dying or between boards, no tap is made
		// this round.
		if (hx < 0 || hx > 16 || hy < 0 || hy > 7) {
			return;
		}
		// Marking the head's own cell keeps searches from its neighbours from routing back through
		// it.
		blocked[hx][hy] = true;
		if (tx >= 0 && tx < 17 && ty >= 0 && ty < 8) {
			// The target cell is cleared in case another sprite on the same cell marked it, so the
			// target stays reachable.
			blocked[tx][ty] = false;
		}
		// the way with room for the snake (20 cells) that is shortest to the target
		int[][] toTarget = distances(blocked, tx, ty);
		int best = -1, bestRoom = 0, bestDistance = Integer.MAX_VALUE;
		// Straight ahead is tried first, then right, then left, and the reverse never. The
		// comparison below is strict, so ties keep the earlier candidate and going straight is
		// preferred.
		for (int d : new int[] { dir, (dir + 1) % 4, (dir + 3) % 4 }) {
			int nx = hx + STEPS[d][0], ny = hy + STEPS[d][1], room = 0;
			for (int[] column : distances(blocked, nx, ny)) {
				for (int distance : column) {
					// Counts the cells reachable from the candidate, stopping at 20. A blocked or
					// off-board candidate gets room 0.
					room += distance < Integer.MAX_VALUE && room < 20 ? 1 : 0;
				}
			}
			// Room above 0 also means (nx, ny) lies on the board, so toTarget is never indexed out
			// of range.
			int distance = room > 0 ? toTarget[nx][ny] : Integer.MAX_VALUE;
			// More room wins first and shorter distance second, so a turn into a 5-cell pocket
			// loses to a way with 20 cells even when the target lies in the pocket. If all three
			// candidates have room 0, best stays -1 and no tap is made.
			if (room > bestRoom || room == bestRoom && distance < bestDistance) {
				best = d;
				bestRoom = room;
				bestDistance = distance;
			}
		}
		if (best >= 0 && best != dir) {
			// The head cell's centre in pixels, 21 past its corner: cell (2, 1) gives (157, 155).
			float cx = hx * 42 + 73, cy = hy * 42 + 113;
			// A turn is asked for by tapping near the screen edge in that direction, in line with
			// the head. Left taps x = 5 and right taps x = 795 on the head's row; up taps y = 5
			// and down taps y = 475 in its column.
			app.tap(best == 3 ? 5 : best == 1 ? 795 : cx, best == 0 ? 5 : best == 2 ? 475 : cy);
		}
	}

	/** Steps from (x, y) to each free cell, MAX_VALUE where it can't be reached. */
	static int[][] distances(boolean[][] blocked, int x, int y) {
		int[][] distances = new int[17][8];
		for (int[] column : distances) {
			Arrays.fill(column, Integer.MAX_VALUE);
		}
		List<int[]> open = new ArrayList<int[]>();
		// A blocked or off-board start leaves every entry at MAX_VALUE.
		if (x >= 0 && x < 17 && y >= 0 && y < 8 && !blocked[x][y]) {
			open.add(new int[] { x, y });
			distances[x][y] = 0;
		}
		// Breadth-first search: open is the queue, read by index, and a cell is added only when
		// first reached, so each distance is the fewest steps.
		for (int i = 0; i < open.size(); i++) {
			for (int[] step : STEPS) {
				int nx = open.get(i)[0] + step[0], ny = open.get(i)[1] + step[1];
				if (nx >= 0 && nx < 17 && ny >= 0 && ny < 8 && !blocked[nx][ny] && distances[nx][ny] == Integer.MAX_VALUE) {
					distances[nx][ny] = distances[open.get(i)[0]][open.get(i)[1]] + 1;
					open.add(new int[] { nx, ny });
				}
			}
		}
		return distances;
	}

	/** Plays, chasing the board letter that next() names, until the screen shows what until() waits for. */
	static String play(AppDriver app, Function<String, String> next, Predicate<String> until) {
		String screen = app.screen();
		// The loop runs at most 1000 rounds. The target is chosen afresh from each screen, since
		// eaten letters and new words change it.
		for (int i = 0; i < 1000 && !until.test(screen); i++) {
			steer(app, screen, next.apply(screen));
			TestScreen.run(100);
			screen = app.screen();
		}
		// The message is the last screen, so a run that never met the condition shows what was
		// drawn.
		assertTrue(screen, until.test(screen));
		return screen;
	}

	static String repetition(AppDriver app, String column, String question) {
		// The column is pasted into the SQL, so only the literal column names in this class go in;
		// the English word is passed as a bound parameter.
		return app.sql("SELECT " + column + " FROM repetitions r JOIN words w ON w.id = r.word_id WHERE w.EN = ?", question);
	}

	@Test
	public void rightLettersScoreWrongOnesAndCrashesCostLives() {
		AppDriver app = startSnake();
		String screen = app.screen();
		assertEquals(0, score(screen));
		assertTrue(screen, screen.contains("lifes.png tile 3"));
		// the answer's letters eaten in order: scored, the word written as revised, the next question
		String question = question(app, screen);
		// Upper-cased because steer compares it with the letters shown on the board.
		final String answer = app.sql("SELECT word FROM words WHERE EN = ?", question).toUpperCase();
		final String first = question;
		// The next letter to chase is the one at the index given by the uncovered count. Once all
		// letters are uncovered the target is empty and steer only looks for room.
		screen = play(app, shown -> uncovered(shown) < answer.length() ? answer.substring(uncovered(shown), uncovered(shown) + 1) : "", shown -> !first.equals(question(app, shown)));
		int score = score(screen);
		assertTrue(screen, score > 0);
		assertEquals("1", repetition(app, "repetitions", question));
		// (a letter of the next word placed beside the head as it turns can still be run into: lives are counted from here)
		Matcher lives = Pattern.compile("lifes.png tile (\\d)").matcher(screen);
		assertTrue(screen, lives.find());
		final String oneLifeLess = "lifes.png tile " + (Integer.parseInt(lives.group(1)) - 1);
		// a letter out of turn: a life, the level's points taken, the word written as a mistake, a new word
		question = question(app, screen);
		String next = app.sql("SELECT word FROM words WHERE EN = ?", question).toUpperCase();
		// Takes the second or third letter of the next word that differs from its first, so eating
		// it is out of turn: GATO gives A, and AARDVARK gives R. The word needs at least three
		// letters, and these two letters must not both equal its first.
		final String wrong = next.substring(1, 3).replace(next.substring(0, 1), "").substring(0, 1);
		screen = play(app, shown -> wrong, shown -> shown.contains(oneLifeLess));
		// the level's points: 100 at level 1, more after a level-up
		Matcher penalty = Pattern.compile("text \"-(\\d+)\"").matcher(screen);
		assertTrue(screen, penalty.find() && Integer.parseInt(penalty.group(1)) >= 100);
		// The score never goes below 0.
		assertEquals(Math.max(0, score - Integer.parseInt(penalty.group(1))), score(screen));
		assertEquals("1", repetition(app, "mistakes", question));
		TestScreen.run(3500);
		assertNotEquals(question, question(app, app.screen()));
		// left alone, the snake runs into the wall: a life each time, the last one ends the round
		TestScreen.run(30000);
		screen = app.screen();
		assertTrue(screen, screen.contains("lifes.png tile 0"));
		Matcher result = Pattern.compile("text \"Score: (\\d+)\"[^\n]*\n  text \"Best: (\\d+)\"").matcher(screen);
		assertTrue(screen, result.find());
		// Score and Best are equal, so this round's score was stored as the best, and the corner
		// score still shows the same number.
		assertEquals(result.group(1), result.group(2));
		assertEquals(score(screen), Integer.parseInt(result.group(1)));
	}

	@Test
	public void theTunnelLeadsToTheOtherBoardWhereCoinsPay() {
		AppDriver app = startSnake();
		// through the tunnel the snake comes out on the lower board, which is shown instead
		String screen = play(app, shown -> "board_upper_tunnel", shown -> !shown.contains("upper_background.png"));
		assertTrue(screen, screen.contains("lower_background.png") && screen.contains("gfx/snake/head.png"));
		// a reward: half the level's 100 points; a penalty takes them back
		screen = play(app, shown -> "board_lower_reward", shown -> score(shown) > 0);
		assertEquals(50, score(screen));
		screen = play(app, shown -> "board_lower_penalty", shown -> score(shown) < 50);
		assertEquals(0, score(screen));
	}

	/** Recreated while it waited for the tap after an extra game, it plays on; a touch while the snake dies starts nothing. */
	@Test
	public void restoredFromTheWaitAfterAnExtraGameATouchWhileDyingStartsNothing() {
		AppDriver app = startSnake();
		final MainActivity activity = app.activity();
		// while the snake stands (here as it dies at the wall), the wheel draws Memory, which is skipped
		app.waitFor("lifes.png tile 2", 20);
		// Posted with runOnUpdateThread, so the launch runs on the engine's update thread rather
		// than the test thread.
		activity.runOnUpdateThread(() -> activity.launchExtraGame(GameActivity.GameTag.MEMORY));
		TestScreen.run(2000);
		app.back();
		app.press("Skip");
		TestScreen.run(2000);
		app.recreateAndResume();
		// One more life lost after recreation shows that the game went on.
		String screen = app.waitFor("lifes.png tile 1", 20);
		String question = question(app, screen);
		// A tap in the middle while the snake is dying; the unchanged question shows that it
		// started no new word.
		app.tap(400, 240);
		TestScreen.run(500);
		assertEquals(question, question(app, app.screen()));
	}

	/** A snake on the upper layer as the game makes it: head (8,4), bodies (7,4) and (6,4), tail (5,4), going right. */
	private static Snake snake(FreeCells cells) {
		HashMap<Integer, IEntity> layers = new HashMap<Integer, IEntity>();
		layers.put(0, new Entity());
		layers.put(1, new Entity());
		// Every tile is 42 pixels: the head texture holds 16 x 3 of them and each part texture 4 x
		// 2, matching the board's cell size.
		TiledTextureRegion head = TiledTextureRegion.create(null, 0, 0, 672, 126, 16, 3);
		TiledTextureRegion part = TiledTextureRegion.create(null, 0, 0, 168, 84, 4, 2);
		return new Snake(Direction.RIGHT, 8, 4, layers, 1, head, part, part, part, part, part, new VertexBufferObjectManager(), cells);
	}

	/**
	 * setDirection only asks for a turn, and move takes the step, which may throw.
	 */
	private static void move(Snake snake, Direction direction) throws SnakeSuicideException {
		snake.setDirection(direction);
		snake.move();
	}

	@Test
	public void turnsAreSquareAndTheSnakeDiesOnAWallOrItself() throws Exception {
		Snake snake = snake(new FreeCells(new int[] { 0, 1 }));
		// no turning back, also not through a sideways request in the same step
		snake.setDirection(Direction.LEFT);
		assertEquals(Direction.RIGHT, snake.getDirection());
		snake.setDirection(Direction.UP);
		// Relative to UP, LEFT is sideways, but it reverses the last step taken, so it is dropped
		// and the head goes up to (8, 3).
		snake.setDirection(Direction.LEFT);
		snake.move();
		assertEquals(8, snake.getHead().getCellX());
		assertEquals(3, snake.getHead().getCellY());
		// the corner left behind joins left and up
		SnakeTurnPart corner = null;
		IEntity layer = snake.getHead().getParent();
		for (int i = 0; i < layer.getChildCount(); i++) {
			// Keeps the last SnakeTurnPart found among the layer's children.
			corner = layer.getChildByIndex(i) instanceof SnakeTurnPart ? (SnakeTurnPart) layer.getChildByIndex(i) : corner;
		}
		assertEquals(8, corner.getCellX());
		assertEquals(4, corner.getCellY());
		assertEquals(0, corner.getCurrentTileIndex());
		// DOWN reverses the heading and is refused, so these three steps take the head from y = 3
		// to 0.
		move(snake, Direction.DOWN);
		move(snake, Direction.UP);
		move(snake, Direction.UP);
		assertEquals(0, snake.getHead().getCellY());
		try {
			snake.move();
			fail("out through the top wall");
		} catch (SnakeSuicideException expected) {
		}

		// grown to 5, a tight square bites the last body part
		snake = snake(new FreeCells(new int[] { 0, 1 }));
		// Trace: after growing, the head steps to (9, 4), then (9, 5) and (8, 5), leaving bodies
		// on (9, 5), (9, 4) and (8, 4). Going up then enters (8, 4).
		snake.grow();
		snake.move();
		move(snake, Direction.DOWN);
		move(snake, Direction.LEFT);
		assertEquals(5, snake.getSize());
		try {
			move(snake, Direction.UP);
			fail("into its own body");
		} catch (SnakeSuicideException expected) {
		}
	}

	@Test
	public void aLoadedSnakesHeadAndTailKeepTheirCells() throws Exception {
		FreeCells cells = new FreeCells(new int[] { 0, 1 });
		Snake snake = snake(cells);
		Snake.SnakeSave save = snake.save();
		// two steps on, a body lies on (8,4), where the loaded head goes back to
		snake.move();
		snake.move();
		snake.load(save);
		// Every upper cell except (5, 4) and (8, 4) is excluded, so a null answer proves that
		// loading marked the saved tail and head as used again.
		List<CellObject.Cell> others = new ArrayList<CellObject.Cell>();
		for (int x = 0; x < 17; x++) {
			for (int y = 0; y < 8; y++) {
				if (y != 4 || x != 5 && x != 8) {
					others.add(new CellObject.Cell(1, x, y));
				}
			}
		}
		assertNull(cells.getRandomFreeCell(1, false, others));
	}

	@Test
	public void lettersGoOnlyWhereNothingIs() {
		FreeCells cells = new FreeCells(new int[] { 0, 1 });
		snake(cells);
		// every upper cell but the snake's row x 4..9 excluded, and one off the board
		List<CellObject.Cell> excluded = new ArrayList<CellObject.Cell>();
		// An off-board cell in the list changes nothing.
		excluded.add(new CellObject.Cell(1, -1, 4));
		for (int x = 0; x < 17; x++) {
			for (int y = 0; y < 8; y++) {
				if (y != 4 || x < 4 || x > 9) {
					excluded.add(new CellObject.Cell(1, x, y));
				}
			}
		}
		// the snake holds 5..8: 4 and 9 are left, each given once
		List<String> given = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			CellObject.Cell cell = cells.getRandomFreeCell(1, false, excluded);
			given.add(cell.layer + ":" + cell.x + "," + cell.y);
		}
		assertTrue(given.toString(), given.contains("1:4,4") && given.contains("1:9,4"));
		// A cell counts as used once it is given, so after both cells nothing is left.
		assertNull(cells.getRandomFreeCell(1, false, excluded));
		// a freed cell comes back; a cell taken on the other layer does not when both must be empty
		cells.setFree(1, 4, 4);
		cells.setUsed(0, 4, 4);
		// true asks for a cell free on both layers, and layer 0 now holds (4, 4).
		assertNull(cells.getRandomFreeCell(1, true, excluded));
		CellObject.Cell cell = cells.getRandomFreeCell(1, false, excluded);
		assertEquals(4, cell.x);
		assertEquals(4, cell.y);
	}
}
