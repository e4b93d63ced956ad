/*
 * Reaches the unlock dialog two ways from the menu and submits codes, with AsyncTasks run inline
 * so each check finishes within the press. First the dialog is reached by two taps and submitted
 * empty. Then back leaves it, a tap at (700, 40) opens a screen offering Unlock, and a typed code
 * is refused. The user's access read from the database must still be FREE.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.fiszki.data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** An unlock code from the settings or the buy offer: Batch and then the key module check it; a refused code unlocks nothing. */
@RunWith(RobolectricTestRunner.class)
public class UnlockCodeTest {

	@Test
	public void emptyCodeIsMalformedAndAnyOtherIsRefused() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppDriver app = new AppDriver().toMenu();
		app.tap(510, 400);
		// The 1000 ms wait here, longer than after the other taps, gives the screen that opens
		// time to settle.
		TestScreen.run(1000);
		app.tap(660, 385);
		TestScreen.run(500);
		assertTrue(app.screen().contains("title: Unlock"));
		assertTrue(app.press("OK"));
		TestScreen.run(500);
		assertTrue(app.screen().contains("toast: The code is malformed."));

		app.back();
		TestScreen.run(1000);
		app.tap(700, 40);
		TestScreen.run(500);
		assertTrue(app.press("Unlock"));
		TestScreen.run(500);
		// type returns whether a field took the text, so a missing input field fails here.
		assertTrue(app.type("ABCD-1234"));
		assertTrue(app.press("OK"));
		TestScreen.run(1000);
		String screen = app.screen();
		assertTrue(screen.contains("toast: The code is not valid."));
		// A refused code leaves no dialog open.
		assertTrue(!screen.contains("dialog"));
		// Access is read straight from the database, so the check does not depend on what the
		// screen shows.
		assertEquals(User.UserAccess.FREE, app.activity().getDBHelper().getDBSelect().getUserAccess(app.activity().getCurrentUserID()));
	}
}
