/*
 * Checks that Settings taps are stored in the users table and that choosing a language re-labels
 * the screen. Taps use SetsMenuTest.tap, so each is followed by 1200 ms of simulated time.
 */
package com.mobile.bizo.fiszki.app;

import static com.mobile.bizo.fiszki.app.SetsMenuTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.TestScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings: options stored for the user, the words a day, the language with the texts (unlock code and privacy policy: UnlockCodeTest, PrivacyPolicyTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {

	@Test
	public void optionsAreStored() {
		AppDriver app = new AppDriver().toMenu();
		// (540,400) opens Settings from the menu.
		tap(app, 540, 400);
		tap(app, 90, 380);
		tap(app, 171, 380);
		tap(app, 252, 380);
		tap(app, 710, 326);
		tap(app, 518, 137);
		assertTrue(app.screen(), app.screen().contains("text \"70\""));
		// The taps above leave music, sound and vibration at 0, auto_share at 1 and 70 words a
		// day.
		assertEquals("0 0 0 1 70", app.sql("SELECT music || ' ' || sound || ' ' || vibration || ' ' || auto_share || ' ' || words_per_day FROM users"));
	}

	@Test
	public void languageChangesTheTexts() {
		AppDriver app = new AppDriver().toMenu();
		tap(app, 540, 400);
		// Opens the language chooser; the tap at (400,264) picks Polish, and the menu texts
		// follow.
		tap(app, 400, 230);
		TestScreen.run(1000);
		tap(app, 400, 264);
		TestScreen.run(1000);
		String screen = app.screen();
		assertTrue(screen, screen.contains("text \"Ustawienia\"") && screen.contains("text \"Nauka\""));
		assertEquals("PL", app.sql("SELECT language FROM users"));
	}
}
