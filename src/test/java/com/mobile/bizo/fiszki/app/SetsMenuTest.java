/*
 * Tests the word-set chooser and holds the static helpers the other screen tests import: tap,
 * cardWord and openLearn. Each helper advances simulated time after acting, so callers can read
 * app.screen() right away. The tests toggle levels and subjects by tapping, check the selected
 * flags in the levels and subjects tables, then open Learn. They check that the card's word comes
 * from the chosen sets by looking its level and subject up in words.
 */
package com.mobile.bizo.fiszki.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.TestScreen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Word sets: levels and subjects are chosen and stored, and the day's words come from them. */
@RunWith(RobolectricTestRunner.class)
public class SetsMenuTest {

	/**
	 * Every tap is followed by 1200 ms of simulated time so transitions finish before the caller
	 * reads the screen.
	 */
	static void tap(AppDriver app, float x, float y) {
		app.tap(x, y);
		TestScreen.run(1200);
	}

	/** The word on the learn card. */
	static String cardWord(AppDriver app) {
		// Finds learn_card.png drawn at 35,80 and skips any sprite lines indented under it. It
		// captures the first quoted text after those lines, which is the card's word. If the card
		// is missing, the assertion fails with the whole dump.
		Matcher matcher = Pattern.compile("learn_card.png at 35,80\n(?:  sprite[^\n]*\n)*  text \"([^\"]*)\"").matcher(app.screen());
		assertTrue(app.screen(), matcher.find());
		return matcher.group(1);
	}

	/** The main menu's Learn area, past the offer to download the word sounds. */
	static void openLearn(AppDriver app) {
		tap(app, 200, 200);
		// The press result is not checked, so the helper goes on whether or not the offer
		// appeared.
		app.press("Later");
		TestScreen.run(1500);
	}

	@Test
	public void chosenSetsGiveTheDaysWords() {
		AppDriver app = new AppDriver().toMenu();
		tap(app, 90, 400);
		tap(app, 332, 105);
		tap(app, 145, 105);
		tap(app, 400, 170);
		// The Beginner checkbox shows tile 0 and the tick at 614,156 shows tile 0 after the taps.
		assertTrue(app.screen(), app.screen().contains("sets_difficulty_checkbox.png tile 0 at 125,85\n  text \"Beginner\""));
		assertTrue(app.screen(), app.screen().contains("sets_tick.png tile 0 at 614,156"));
		assertEquals("2", app.sql("SELECT group_concat(id) FROM levels WHERE selected = 1"));
		// Subject 1 was deselected by the row tap at y 170, leaving subjects 2, 3 and 4.
		assertEquals("2,3,4", app.sql("SELECT group_concat(id) FROM subjects WHERE selected = 1"));
		app.back();
		TestScreen.run(1000);
		openLearn(app);
		// "2 0" means the card's word is from level 2 and not from subject 1.
		assertEquals("2 0", app.sql("SELECT level_id || ' ' || (subject_id = 1) FROM words WHERE EN = ?", cardWord(app)));
	}

	/** Sets that have nothing left to learn lead back to the sets; the learn card follows the new choice. */
	@Test
	public void noWordsLeadToSetsAndLearnFollowsTheChange() {
		AppDriver app = new AppDriver().toMenu();
		tap(app, 90, 400);
		for (int row = 0; row < 4; row++) {
			// Subject rows are 48 px apart from y 170; tapping all four deselects every subject.
			tap(app, 400, 170 + 48 * row);
		}
		app.back();
		TestScreen.run(1000);
		openLearn(app);
		assertTrue(app.screen(), app.screen().contains("No words"));
		app.press("Sets");
		TestScreen.run(1500);
		// Row 3 (y 314) turns subject 4 back on, so the card that follows is from subject 4,
		// Travel.
		tap(app, 400, 170 + 48 * 3);
		app.back();
		TestScreen.run(1500);
		assertTrue(app.screen(), app.screen().contains("Category: Travel"));
		assertEquals("1 4", app.sql("SELECT level_id || ' ' || subject_id FROM words WHERE EN = ?", cardWord(app)));
	}
}
