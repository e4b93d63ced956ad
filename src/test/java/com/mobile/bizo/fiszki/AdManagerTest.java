/*
 * Checks the banner views through AppDriver.screen. A quiz reached on the free path shows both
 * banners, and leaving it for the menu hides them. A store marked paid before the first start
 * opens a game with no banner.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.billing.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Banners show while a game is played by a user whose access shows ads, until the game is left; a bought (FULL) access shows none. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

	@Test
	public void aFreeUsersGameShowsTheBannersUntilItIsLeft() {
		AppDriver app = LearningGameTest.startQuiz();
		String screen = app.screen();
		assertTrue(screen, screen.contains("banner ad (top)") && screen.contains("banner ad (bottom)"));
		app.back();
		app.press("Menu");
		// A second's wait lets the menu replace the game before the banners are checked.
		TestScreen.run(1000);
		screen = app.screen();
		assertTrue(screen, screen.contains("menu_background.png") && !screen.contains("banner ad"));
	}

	@Test
	public void fullAccessGameShowsNoBanner() {
		// Marked paid before AppDriver starts the app, so the first start already sees the
		// purchase.
		Store.setPaidForTest(RuntimeEnvironment.getApplication());
		AppDriver app = new AppDriver().toMenu();
		app.press("OK");
		app.openGame(700, 2, 540, 210, 180, 190);
		String screen = app.screen();
		assertTrue(screen, screen.contains("quiz/life.png") && !screen.contains("banner ad"));
	}
}
