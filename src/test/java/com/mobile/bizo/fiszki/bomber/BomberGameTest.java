/*
 * Plays Bomber by reading positions from the screen dump. The full version is marked paid before
 * the app starts, so Bomber is open. The question is the text at y 60, and the answer is the y 8
 * text that words pairs with the question in EN. The lane is the answer's x / 200, and a bomb in
 * that lane is tapped. The test then checks the score, the stored repetition and the result dialog
 * after the bombs land.
 */
package com.mobile.bizo.fiszki.bomber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.billing.Store;
import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.TestScreen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bomber from the learning games menu, unlocked by the full version, aimed by taps read off the screen. */
@RunWith(RobolectricTestRunner.class)
public class BomberGameTest {
	/**
	 * Captures a text, its x and its y; coordinates may be negative.
	 */
	private static final Pattern TEXT = Pattern.compile("text \"([^\"]*)\" at (-?\\d+),(-?\\d+)");

	/** The first text shown at that height (within 3 px), left of maxX. */
	static String textAt(String screen, int y, int maxX) {
		Matcher text = TEXT.matcher(screen);
		while (text.find()) {
			// The first match in dump order whose y is within 3 px and whose x is below maxX; null
			// if none.
			if (Math.abs(Integer.parseInt(text.group(3)) - y) <= 3 && Integer.parseInt(text.group(2)) < maxX) {
				return text.group(1);
			}
		}
		return null;
	}

	@Test
	public void correctHitScoresAndLandedBombsEndTheRound() {
		Store.setPaidForTest(RuntimeEnvironment.getApplication());
		AppDriver app = new AppDriver().toMenu();
		app.press("OK");
		app.openGame(700, 5, 540, 210, 765, 200, 480, 200);
		TestScreen.run(2000);
		String screen = app.screen();
		String question = textAt(screen, 60, 800);
		int lane = -1;
		String answer = null;
		Matcher text = TEXT.matcher(screen);
		while (text.find()) {
			// A nonzero count means this y 8 text is a translation of the question; the last such
			// text wins.
			if ("8".equals(text.group(3)) && !"0".equals(app.sql("SELECT count(*) FROM words WHERE word = ? AND EN = ?", text.group(1), question))) {
				answer = text.group(1);
				// Lanes are 200 px wide, so for example x 430 is lane 2.
				lane = Integer.parseInt(text.group(2)) / 200;
			}
		}
		Matcher bomb = Pattern.compile("sprite gfx/bomber/bomb.png at (\\d+),(\\d+)").matcher(screen);
		// The empty body only advances to the first bomb in the answer's lane; if none is found,
		// group throws IllegalStateException.
		while (bomb.find() && Integer.parseInt(bomb.group(1)) / 200 != lane) {
		}
		// Taps at a fixed offset from the bomb sprite's top-left corner.
		app.tap(Integer.parseInt(bomb.group(1)) + 18, Integer.parseInt(bomb.group(2)) + 28 + 30);
		TestScreen.run(2000);
		screen = app.screen();
		int score = Integer.parseInt(textAt(screen, 127, 400));
		assertTrue(screen, score > 0);
		// The hit is stored as one repetition of the answer word.
		assertEquals("1", app.sql("SELECT r.repetitions FROM repetitions r JOIN words w ON w.id = r.word_id WHERE w.word = ?", answer));

		// waitFor keeps running the game until the result dialog appears, within the limit of 90.
		screen = app.waitFor("child scene ResultDialog", 90);
		assertTrue(screen, screen.contains("child scene ResultDialog") && screen.contains("Score: " + score) && screen.contains("0_3.png"));
	}
}
