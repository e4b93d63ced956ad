/*
 * Runs the app through whole starts with AppDriver and reads its text dump of the screen. A fresh
 * AppDriver with nothing stored is a first start. The second and third tests destroy the first
 * activity through its controller and build a new AppDriver, which starts against what the first
 * run stored. The last test creates a directory at the database path before the app starts, so
 * opening the database fails.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.mobile.bizo.fiszki.data.DBHelper;

/** Starting the app: the first start's language choice, a later start, leaving from the menu, an unopenable database. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsTheSplashThenTheLanguagesAndAChoiceBringsTheMenu() {
		AppDriver app = new AppDriver();
		String screen = app.screen();
		assertTrue(screen, screen.contains("sprite gfx/splash_logo.png") && screen.contains("title: Choose language"));
		// The two languages appear as consecutive items, English first.
		assertTrue(screen, screen.contains("item: English\n  item: polski"));

		app.press("English");
		TestScreen.run(500);
		screen = app.screen();
		assertTrue(screen, screen.contains("sprite gfx/app/menu_background.png") && screen.contains("Welcome! Learn Spanish words"));
		assertFalse(screen, screen.contains("Choose language"));
	}

	@Test
	public void laterStartGoesStraightToTheMenuInTheStoredLanguage() {
		AppDriver first = new AppDriver();
		first.press("polski");
		// Both choices are made before the activity is destroyed, so the next start finds them
		// stored.
		first.press("Personalized ads");
		TestScreen.run(500);
		first.controller.pause().stop().destroy();

		// The Polish greeting and the absence of the chooser show that the stored language was
		// applied without a new choice.
		String screen = new AppDriver().screen();
		assertTrue(screen, screen.contains("sprite gfx/app/menu_background.png") && screen.contains("Witaj! Ucz się hiszpańskich słów"));
		assertFalse(screen, screen.contains("Wybierz język") || screen.contains("Choose language"));
	}

	@Test
	public void backInTheMenuOffersRatingThenLeavesAndLeavesAtOnceWhenRatingIsHidden() {
		AppDriver app = new AppDriver().toMenu();
		app.back();
		TestScreen.run(100);
		assertTrue(app.screen(), app.screen().contains("Do you like the app? Rate it!"));
		// Turning the offer off is what makes the next back leave at once, both here and in the
		// later start.
		app.press("Do not show again");
		app.back();
		TestScreen.run(100);
		assertTrue(app.activity().isFinishing());
		app.controller.pause().stop().destroy();

		AppDriver later = new AppDriver();
		// The press result is not asserted, so the test holds whether or not that offer appears.
		later.press("Not now"); // a buy offer, when the start shows one
		TestScreen.run(100);
		later.back();
		TestScreen.run(100);
		// The rating offer must not return: the activity finishes with no dialog showing.
		assertTrue(later.screen(), later.activity().isFinishing() && later.showingDialogs().isEmpty());
	}

	@Test
	public void aDatabaseThatCannotBeOpenedShowsTheErrorDialog() {
		// mkdirs returns true only if it created the directory, so the assert also proves that
		// nothing was at that path before.
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DB_NAME).mkdirs());
		AppDriver app = new AppDriver();
		assertTrue(app.screen(), app.screen().contains("title: Error") && app.screen().contains("button: Close"));
		app.press("Close");
		TestScreen.run(100);
		assertTrue(app.activity().isFinishing());
	}
}
