/*
 * Plays Invaders through the app's screen dump. text and player read labels and the ship's y from
 * dump lines. steer holds an arrow for a time worked out from the distance. shoot looks for a lane
 * answer that the words table does or does not pair with the question, then steers to it and
 * fires. The test hits a right answer, catches the weapon upgrade, hits a wrong answer, and waits
 * for the result after the ship is hit.
 */
package com.mobile.bizo.fiszki.invaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.TestScreen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Invaders from the learning games menu: the ship steered with the arrows held down, shots from the crosshair. */
@RunWith(RobolectricTestRunner.class)
public class InvadersGameTest {
	private static final Pattern TEXT = Pattern.compile("text \"([^\"]*)\" at (-?\\d+),(-?\\d+)");
	private static final Pattern PLAYER = Pattern.compile("player_spaceship.png tile \\d+ at \\d+,(\\d+)");

	/**
	 * Returns the first text whose y is within 3 px of y and whose x lies in [minX, maxX), or
	 * null. It finds the question near y 353 and the score near y 5.
	 */
	static String text(String screen, int y, int minX, int maxX) {
		Matcher text = TEXT.matcher(screen);
		while (text.find()) {
			int x = Integer.parseInt(text.group(2));
			if (Math.abs(Integer.parseInt(text.group(3)) - y) <= 3 && x >= minX && x < maxX) {
				return text.group(1);
			}
		}
		return null;
	}

	static int player(String screen) {
		Matcher player = PLAYER.matcher(screen);
		assertTrue(screen, player.find());
		return Integer.parseInt(player.group(1));
	}

	/** Holds the up or down arrow until the ship's shots fly at height y. */
	static void steer(AppDriver app, float y) {
		// The shots' line is taken as 25 px below the ship's reported y. A negative distance means
		// the target is higher, so the arrow at y 348 is held; otherwise the one at 420.
		float distance = y - (player(app.screen()) + 25);
		float arrowY = distance < 0 ? 348 : 420;
		app.touch(MotionEvent.ACTION_DOWN, 77, arrowY);
		// Hold time assumes 160 px per second: 80 px to go is held for 500 ms.
		TestScreen.run((long) (Math.abs(distance) / 160 * 1000));
		app.touch(MotionEvent.ACTION_UP, 77, arrowY);
	}

	static int upgradeY(String screen) {
		Matcher upgrade = Pattern.compile("flying_missile_1.png at -?\\d+,(\\d+)").matcher(screen);
		// Returns -1 when no upgrade sprite is drawn; the test's wait loop ends on that value.
		return upgrade.find() ? Integer.parseInt(upgrade.group(1)) : -1;
	}

	/** Steers to the lane whose answer is (or is not) the translation of the question, and fires; the answer shot at. */
	static String shoot(AppDriver app, boolean right) {
		// Polls up to 50 times, 100 ms apart. A lane answer is any text above y 300 with 300 < x <
		// 760. It is taken when the words table's verdict on pairing it with the question equals
		// right.
		for (int i = 0; i < 50; i++) {
			TestScreen.run(100);
			String screen = app.screen();
			String question = text(screen, 353, 0, 800);
			Matcher text = TEXT.matcher(screen);
			while (question != null && text.find()) {
				int x = Integer.parseInt(text.group(2));
				if (Integer.parseInt(text.group(3)) < 300 && x > 300 && x < 760
						&& right == !"0".equals(app.sql("SELECT count(*) FROM words WHERE word = ? AND EN = ?", text.group(1), question))) {
					// Aims 16 px below the answer text's y, then fires with a tap at 720,405 and
					// lets the shot land.
					steer(app, Integer.parseInt(text.group(3)) - 14 + 30);
					app.tap(720, 405);
					TestScreen.run(1500);
					return text.group(1);
				}
			}
		}
		throw new AssertionError(app.screen());
	}

	@Test
	public void correctHitScoresUpgradeArmsWrongHitCostsAndBeingHitEndsTheRound() {
		AppDriver app = new AppDriver().toMenu().openGame(700, 3, 540, 210, 330, 200);
		String answer = shoot(app, true);
		String screen = app.screen();
		int score = Integer.parseInt(text(screen, 5, 300, 420));
		assertTrue(screen, score > 0);
		// A right hit writes one repetition for the Spanish word that was shot.
		assertEquals("1", app.sql("SELECT r.repetitions FROM repetitions r JOIN words w ON w.id = r.word_id WHERE w.word = ?", answer));

		// the weapon upgrade flies in; the ship moved into its way takes it before it leaves the screen
		int upgradeX = 800;
		steer(app, upgradeY(screen) + 15);
		for (screen = app.screen(); upgradeY(screen) >= 0; screen = app.screen()) {
			// Keeps the last x seen while the pickup is on screen. If it vanished while still
			// right of x 60, the ship caught it rather than it flying off the left.
			upgradeX = Integer.parseInt(screen.replaceAll("(?s).*flying_missile_1.png at (-?\\d+),.*", "$1"));
			TestScreen.run(50);
		}
		assertTrue(screen, upgradeX > 60);

		shoot(app, false);
		screen = app.screen();
		// A wrong hit takes exactly 50 points.
		assertEquals(screen, score - 50, Integer.parseInt(text(screen, 5, 300, 420)));

		screen = app.waitFor("child scene ResultDialog", 150);
		// The round ends with no life stars left, and the dialog shows the score last drawn in
		// play.
		assertTrue(screen, screen.contains("child scene ResultDialog") && screen.contains("Score: " + text(screen, 5, 300, 420)) && !screen.contains("life_star"));
	}
}
