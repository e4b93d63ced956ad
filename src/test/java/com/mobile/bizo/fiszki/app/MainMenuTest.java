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
		for (int i = 0; i < 10 && !app.screen().contains("Choose your level"); i++) {
			app.tap(400, 240);
			TestScreen.run(300);
		}
		assertTrue(app.screen(), app.press("Intermediate"));
		TestScreen.run(500);
		screen = app.screen();
		assertTrue(screen, screen.contains("text \"Word sets\"") && screen.contains("text \"Learn\""));
		assertFalse(screen, screen.contains("Tutorial") || screen.contains("dialog"));
		assertEquals("2", app.sql("SELECT group_concat(id) FROM levels WHERE selected = 1"));
		assertEquals("1", app.sql("SELECT shows FROM tutorial_shows WHERE tag = 'MENU'"));
	}
}
