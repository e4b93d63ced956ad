/*
 * Plays Memory through the screen dump. faces lists the card face images drawn, and turn taps one
 * grid cell and returns the single face that was not there before. One test learns every face by
 * turning the cards in pairs, then matches the known pairs to clear the first grid, and lets the
 * clock end the round. Another checks that a turned face is drawn unrotated. A third starts Memory
 * as an extra game from Snake and checks that Continue returns to the same question.
 */
package com.mobile.bizo.fiszki.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.TestScreen;
import com.mobile.bizo.fiszki.data.User;
import com.mobile.bizo.fiszki.snake.SnakeGameTest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Memory: the first grid is 2 rows of 3 cards (98x98) at x 310, 410, 510 and y 156, 254. */
@RunWith(RobolectricTestRunner.class)
public class MemoryGameTest {

	static List<String> faces(String screen) {
		List<String> faces = new ArrayList<String>();
		Matcher face = Pattern.compile("gfx/memory/(card\\d+)\\.png").matcher(screen);
		while (face.find()) {
			faces.add(face.group(1));
		}
		return faces;
	}

	/** Turns card i and returns the face it shows. */
	static String turn(AppDriver app, int card) {
		// faces keeps duplicates and remove drops one occurrence per face seen before, so a face
		// whose twin is already showing is still found as new.
		List<String> before = faces(app.screen());
		// Card i is at column i % 3 and row i / 3. For example, card 4 is tapped at 459,303, the
		// centre of the 98 px cell at 410,254.
		app.tap(359 + 100 * (card % 3), 205 + 98 * (card / 3));
		TestScreen.run(700);
		List<String> after = faces(app.screen());
		for (String face : before) {
			after.remove(face);
		}
		assertEquals(app.screen(), 1, after.size());
		return after.get(0);
	}

	/** Memory from the casual games menu of a first start. */
	private static AppDriver openMemory() {
		AppDriver app = new AppDriver().toMenu();
		// 100 learnt words are replaced by full access, as a purchase gives; the day's repetitions at the limit
		app.setUserAccess(User.UserAccess.FULL);
		app.setTodayRepetitions(MainActivity.CASUAL_GAME_BLOCK_LIMIT);
		// Games, the casual games button, Memory, its tutorial page and tap-to-start
		app.openGame(1000, 2, 540, 210, 400, 428, 660, 210);
		return app;
	}

	static int score(String screen) {
		// The score is the number drawn at a y in the fifties.
		Matcher text = Pattern.compile("text \"(\\d+)\" at \\d+,5\\d").matcher(screen);
		assertTrue(screen, text.find());
		return Integer.parseInt(text.group(1));
	}

	@Test
	public void pairsStayAFullGridScoresAndTheClockEndsTheRound() {
		AppDriver app = openMemory();
		assertEquals(6, app.screen().split("hidden_card.png").length - 1);

		// cards turn two at a time: a wrong pair turns back, a right one stays
		String[] faces = new String[6];
		for (int card = 0; card < 6; card += 2) {
			faces[card] = turn(app, card);
			faces[card + 1] = turn(app, card + 1);
			TestScreen.run(1200);
			List<String> shown = faces(app.screen());
			// (unless the three turned pairs all matched: that completes the grid, dealt again below)
			if (card < 4 || !faces[0].equals(faces[1]) || !faces[2].equals(faces[3]) || !faces[4].equals(faces[5])) {
				// A pair stays face up exactly when its faces are equal, and matching a pair
				// alone, with the grid unfinished, scores nothing.
				assertEquals(app.screen(), faces[card].equals(faces[card + 1]), shown.contains(faces[card]) && shown.contains(faces[card + 1]));
				assertEquals(0, score(app.screen()));
			}
		}
		// the pairs seen; the last one completes the grid: a time bonus and the next grid of 2 x 4
		for (int card = 0; card < 6; card++) {
			for (int other = card + 1; other < 6; other++) {
				// Equal faces at 2k and 2k+1 were turned together in the first pass and already
				// stay up, so they are skipped; all other equal faces are turned together now.
				if (faces[card].equals(faces[other]) && (other != card + 1 || card % 2 == 1)) {
					turn(app, card);
					turn(app, other);
					TestScreen.run(1200);
				}
			}
		}
		String screen = app.screen();
		int score = score(screen);
		assertTrue(screen, score > 0);
		// The second grid deals 8 hidden cards, and the round is still running.
		assertEquals(screen, 8, screen.split("hidden_card.png").length - 1);
		assertFalse(screen, screen.contains("ResultDialog"));
		// A minute lets the clock run out; the result shows the score both as this round's score
		// and as the best score.
		TestScreen.run(60000);
		screen = app.screen();
		assertTrue(screen, screen.contains("ResultDialog") && screen.contains("Score: " + score) && screen.contains("Best: " + score));
	}

	/** The face ends unrotated: a half turn about its upright axis would show it mirrored. */
	@Test
	public void aTurnedCardShowsItsFaceTheRightWayRound() {
		AppDriver app = openMemory();
		String face = turn(app, 0);
		Scene scene = app.activity().getEngine().getScene();
		int shown = 0;
		// Only visible sprites whose texture name ends in the turned face are checked; any
		// rotation that is a multiple of 360 passes.
		for (int i = 0; i < scene.getChildCount(); i++) {
			IEntity card = scene.getChildByIndex(i);
			if (card.isVisible() && card instanceof Sprite && ((Sprite) card).getTextureRegion().toString().endsWith("/" + face + ".png")) {
				assertEquals(0, card.getRotation() % 360, 0);
				shown++;
			}
		}
		assertEquals(1, shown);
	}

	@Test
	public void asAnExtraGameItReturnsToTheLearningGame() {
		AppDriver app = SnakeGameTest.startSnake();
		final MainActivity activity = app.activity();
		String question = SnakeGameTest.question(app, app.screen());
		// what the games wheel does when it stops on Memory
		activity.runOnUpdateThread(() -> activity.launchExtraGame(GameActivity.GameTag.MEMORY));
		TestScreen.run(1500);
		app.tap(400, 240);
		TestScreen.run(1000);
		app.tap(400, 240);
		TestScreen.run(1000);
		assertEquals(app.screen(), 6, app.screen().split("hidden_card.png").length - 1);
		// the clock runs out; Continue goes back to the snake with its word
		TestScreen.run(35000);
		String screen = app.screen();
		assertTrue(screen, screen.contains("ResultDialog") && screen.contains("Continue"));
		app.tap(280, 335);
		TestScreen.run(3000);
		screen = app.screen();
		assertTrue(screen, screen.contains("gfx/snake/head.png") && !screen.contains("gfx/memory") && !screen.contains("child scene"));
		// The snake asks the same question as before the extra game.
		assertEquals(question, SnakeGameTest.question(app, screen));
	}
}
