/*
 * Drives the app from the menu into the scoreboard with one stored quiz score of 40, and checks
 * the screen dump after each login choice. Each test builds its own AppDriver and stores the score
 * before opening the scoreboard. It then alternates taps or button presses with TestScreen.run, so
 * the main looper settles before app.screen() is read. The second test moves the user properties
 * file aside to make every login fail, and always puts it back in finally. The third test removes
 * the active network before the scoreboard opens.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The scoreboard lists what the source picked in the social login dialog gives, under its game's label; Facebook's invite goes through its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScoreboardTest {

	@Test
	public void loginChoiceSetsTheSourceTheScoreboardLists() throws Exception {
		// Runs AsyncTasks inline on the calling thread, so login work triggered by a press has
		// finished before the next screen read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppDriver app = new AppDriver().toMenu();
		// The score is stored before the scoreboard opens, so the guest listing asserted below has
		// the 40 to show.
		HighscoresManager.addScore(app.activity(), GameActivity.GameTag.QUIZ, 40);
		app.tap(700, 400);
		TestScreen.run(500);
		assertTrue(app.press("Play as guest"));
		TestScreen.run(500);
		String guest = app.screen();
		// Guest mode lists the local score and no account name.
		assertTrue(guest.contains("text \"40\"") && !guest.contains("Local Tester"));

		// The tap at (300, 40) brings the login dialog back, since the next press finds the Google
		// button in it; every source switch goes through that dialog.
		app.tap(300, 40);
		TestScreen.run(500);
		assertTrue(app.press("Log in with Google"));
		// The Google path needs runActivitiesForResult before the name appears; the Facebook path
		// below gets by without it.
		app.runActivitiesForResult();
		TestScreen.run(500);
		assertTrue(app.screen().contains("text \"Local Tester\""));

		app.tap(300, 40);
		TestScreen.run(500);
		assertTrue(app.press("Log in with Facebook"));
		TestScreen.run(500);
		assertTrue(app.screen().contains("text \"Local Tester\""));
		app.tap(400, 430);
		TestScreen.run(500);
		assertTrue(app.screen().contains("toast: Invitation sent."));
	}

	/** A login that fails (the stand-in user can't be read) answers the scoreboard, which then lists no source, for Facebook and Google alike. */
	@Test
	public void failedLoginsLeaveTheScoreboardWithoutASource() throws Exception {
		AppDriver app = new AppDriver().toMenu();
		HighscoresManager.addScore(app.activity(), GameActivity.GameTag.QUIZ, 40);
		app.tap(700, 400);
		TestScreen.run(500);
		// With the file renamed, both logins fail; the assertTrue on renameTo stops the test if
		// the file was missing, since the logins would otherwise not fail.
		File user = new File("stubs/resources/stand-in-user.properties"), aside = new File(user.getPath() + ".aside");
		assertTrue(user.renameTo(aside));
		try {
			for (String login : new String[] {"Log in with Facebook", "Log in with Google"}) {
				// Each round starts from guest mode, so the 40 is listed and its disappearance can
				// only come from the failed login.
				app.press("Play as guest");
				TestScreen.run(500);
				assertTrue(app.screen().contains("text \"40\""));
				app.tap(300, 40);
				TestScreen.run(500);
				assertTrue(app.press(login));
				app.runActivitiesForResult();
				TestScreen.run(500);
				// The login label is the assert message, so a failure tells which of the two
				// rounds broke.
				assertFalse(login, app.screen().contains("text \"40\""));
				// Reopens the dialog, so the next round's Play as guest press finds it.
				app.tap(300, 40);
				TestScreen.run(500);
			}
		} finally {
			// Restores the file even when an assertion inside the loop has failed.
			assertTrue(aside.renameTo(user));
		}
	}

	/** The label names the game (All) from the opening, also once the login dialog is cancelled. */
	@Test
	public void offlineFacebookLoginShowsTheErrorAndLeavesTheGuestSource() {
		AppDriver app = new AppDriver().toMenu();
		// A null active network makes the device look offline before the scoreboard opens.
		shadowOf((ConnectivityManager) app.activity().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.tap(700, 400);
		TestScreen.run(500);
		// The whole screen dump is the assert message, so a failure shows what was drawn.
		assertTrue(app.screen(), app.screen().contains("text \"All\""));
		assertTrue(app.press("Log in with Facebook"));
		TestScreen.run(500);
		String screen = app.screen();
		assertTrue(screen.contains("toast: Cannot log in to Facebook."));
		assertTrue(screen.contains("button: Play as guest"));
		assertFalse(screen.contains("Local Tester"));
		// Back dismisses the login dialog; the label must survive it, and no dialog may remain.
		app.back();
		TestScreen.run(500);
		assertTrue(app.screen(), app.screen().contains("text \"All\"") && !app.screen().contains("dialog"));
	}
}
