/*
 * Exercises the buy flow through dialog buttons and reads the user's access from the database.
 * restart ends the old activity and starts a new AppDriver on the same stored data. A purchase or
 * access saved during the first start is therefore seen by the second.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.billing.Store;
import com.mobile.bizo.fiszki.data.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The buy buttons start the purchase of the unlocking item; only a paid store gives full access. */
@RunWith(RobolectricTestRunner.class)
public class BuyingTest {

	/** A start after the first one; the user allows the write request it makes. */
	static AppDriver restart(AppDriver app) {
		app.controller.pause().stop().destroy();
		app = new AppDriver();
		assertTrue(app.press("Allow"));
		TestScreen.run(500);
		return app;
	}

	private static User.UserAccess access(AppDriver app) {
		return app.activity().getDBHelper().getDBSelect().getUserAccess(app.activity().getCurrentUserID());
	}

	@Test
	public void buyButtonsStartThePurchaseWhichOnlyAPaidStoreCompletes() {
		AppDriver app = restart(new AppDriver().toMenu());
		assertTrue(app.screen().contains("title: Full version"));
		assertTrue(app.press("Buy"));
		TestScreen.run(500);
		app.openGame(0, 0, 540, 210, 760, 200, 150, 170);
		assertTrue(app.screen().contains("title: Game locked"));
		assertTrue(app.press("Buy"));
		TestScreen.run(500);
		// With no paid store, neither Buy button changes access, and the dialogs close.
		assertEquals(User.UserAccess.FREE, access(app));
		assertFalse(app.screen().contains("dialog"));

		// Paid only now, so the next Buy, from the learn-blocked dialog, completes the purchase.
		Store.setPaidForTest(app.activity());
		app.activity().showLearnBlockedDialog();
		TestScreen.run(500);
		assertTrue(app.press("Buy"));
		TestScreen.run(500);
		String screen = app.screen();
		assertTrue(screen.contains("title: Thank you") && screen.contains("The full version is unlocked. Thank you!"));
		assertEquals(User.UserAccess.FULL, access(app));
		assertFalse(screen.contains("game_locked.png"));
	}

	/** Bought before: the next start unlocks again; no buy offer, no buy button, no locked game. */
	@Test
	public void itemBoughtBeforeGivesFullAccessAtStart() {
		AppDriver app = new AppDriver().toMenu();
		// Paid before the restart, so the unlock happens during the second start without any Buy
		// press.
		Store.setPaidForTest(app.activity());
		app = restart(app);
		String screen = app.screen();
		assertEquals(User.UserAccess.FULL, access(app));
		assertTrue(screen.contains("title: Thank you"));
		assertFalse(screen.contains("Full version") || screen.contains("menu_pro.png"));
		assertTrue(app.press("OK"));
		// Two menu taps, (540, 210) and then (760, 200); the page they reach must show bomber.png
		// and no lock.
		app.openGame(0, 0, 540, 210, 760, 200);
		assertTrue(app.screen().contains("bomber.png"));
		assertFalse(app.screen().contains("game_locked.png"));
	}
}
