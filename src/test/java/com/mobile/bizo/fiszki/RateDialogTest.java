/*
 * Shows when the rate dialog appears: after the first finished round and on back from the menu,
 * and how its "Do not show again" choice survives a restart so back then finishes the activity
 * directly.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rate dialog after the first finished game and on back from the menu, until the user hides it. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
	private static final String RATE_MESSAGE = "text: Do you like the app? Rate it!";

	@Test
	public void firstFinishedGameAndBackFromMenuShowTheRateDialog() {
		AppDriver app = new AppDriver().toMenu();
		// The 260,335 tap that follows leaves the finished round's result screen.
		AutoShareTest.finishRound(app, 0);
		app.tap(260, 335);
		TestScreen.run(1000);
		assertTrue(app.screen().contains(RATE_MESSAGE));
		assertTrue(app.press("Rate"));
		TestScreen.run(500);
		app.back();
		TestScreen.run(1000);
		// Back from Rate returns to the menu without the dialog; only a further back brings it
		// back.
		assertFalse(app.screen().contains(RATE_MESSAGE));
		app.back();
		TestScreen.run(500);
		assertTrue(app.screen().contains(RATE_MESSAGE));
	}

	/** Once shown, a finished game asks no more; "don't show again" is remembered, and back then leaves at once. */
	@Test
	public void shownOnceAfterGamesAndDontShowAgainIsRemembered() {
		AppDriver app = new AppDriver().toMenu();
		app.back();
		TestScreen.run(500);
		assertTrue(app.press("Do not show again"));
		assertTrue(app.press("Rate"));
		TestScreen.run(500);
		// Rate with the box ticked lets back finish the activity.
		assertTrue(app.activity().isFinishing());

		app = BuyingTest.restart(app);
		// After the restart this button clears what the start shows before a round can be played.
		assertTrue(app.press("Not now"));
		AutoShareTest.finishRound(app, 0);
		app.tap(260, 335);
		TestScreen.run(1000);
		assertFalse(app.screen().contains(RATE_MESSAGE));
		app.back();
		TestScreen.run(1000);
		app.back();
		TestScreen.run(500);
		assertFalse(app.screen().contains(RATE_MESSAGE));
		assertTrue(app.activity().isFinishing());
	}
}
