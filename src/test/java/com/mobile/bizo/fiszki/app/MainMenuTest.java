/*
 * Checks the first run and the Games tile of the main menu through AppDriver.
 * firstRunTutorialEndsInLevelChoice starts from a bare AppDriver, so it sees the language and ads
 * choices before the menu. The other test uses toMenu and changes the learnt-word count with exec
 * between taps on the Games tile.
 */
package com.mobile.bizo.fiszki.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.TestScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** First run: the language, then the menu under its tutorial, which ends in the level choice. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	/**
	 * The dialog text as it appears in the screen dump; it is asserted both present and absent.
	 */
	private static final String FEW_WORDS = "text: You know only a few words. Learn more before playing.";

	@Test
	public void firstRunTutorialEndsInLevelChoice() {
		AppDriver app = new AppDriver();
		app.press("English");
		app.press("Personalized ads");
		TestScreen.run(500);
		String screen = app.screen();
		assertTrue(screen, screen.contains("menu_background.png") && screen.contains("child scene Tutorial")
				&& screen.contains("Welcome! Learn Spanish words"));
		assertFalse(screen, screen.contains("text \"Word sets\""));
		// Taps until the level choice appears, capped at ten taps so a stuck tutorial fails at the
		// Intermediate press instead of looping.
		for (int i = 0; i < 10 && !app.screen().contains("Choose your level"); i++) {
			app.tap(400, 240);
			TestScreen.run(300);
		}
		assertTrue(app.screen(), app.press("Intermediate"));
		TestScreen.run(500);
		screen = app.screen();
		assertTrue(screen, screen.contains("text \"Word sets\"") && screen.contains("text \"Learn\""));
		assertFalse(screen, screen.contains("Tutorial") || screen.contains("dialog"));
		// Intermediate is stored as the only selected level, id 2.
		assertEquals("2", app.sql("SELECT group_concat(id) FROM levels WHERE selected = 1"));
		// The MENU tutorial is recorded as shown once, so it is not replayed on the next start.
		assertEquals("1", app.sql("SELECT shows FROM tutorial_shows WHERE tag = 'MENU'"));
	}

	/** Games with fewer learnt words than the games keep among their recent questions: the few-words dialog, whose buttons open Learn and the games; with ten learnt, the games at once. */
	@Test
	public void gamesWarnWhileFewWordsAreLearnt() {
		AppDriver app = new AppDriver().toMenu();
		// The Games tile at (540,210); with no learnt words the few-words dialog comes up.
		app.tap(540, 210);
		TestScreen.run(1000);
		assertTrue(app.screen(), app.screen().contains(FEW_WORDS));
		assertTrue(app.press("Learn"));
		TestScreen.run(1500);
		assertTrue(app.screen(), app.screen().contains("learn_back.png") && !app.screen().contains(FEW_WORDS));
		// Back returns to the menu so the Games tile can be tapped again for the dialog's other
		// button.
		app.back();
		TestScreen.run(1500);
		app.tap(540, 210);
		TestScreen.run(1000);
		assertTrue(app.press("Games"));
		TestScreen.run(1000);
		assertTrue(app.screen(), app.screen().contains("puzzle.png") && !app.screen().contains(FEW_WORDS));
		app.back();
		TestScreen.run(1500);
		// Words 1 to 10 marked learnt are enough for the Games tile to skip the dialog.
		app.exec("INSERT INTO repetitions (word_id, factor, next_date, learnt_date) SELECT id, 3, '2099-01-01', '2020-01-01' FROM words WHERE id <= 10");
		app.tap(540, 210);
		TestScreen.run(1000);
		assertTrue(app.screen(), app.screen().contains("puzzle.png") && !app.screen().contains(FEW_WORDS));
	}
}
