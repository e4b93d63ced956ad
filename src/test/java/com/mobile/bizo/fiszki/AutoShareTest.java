/*
 * Drives the sharing flow with AsyncTasks run at once on the calling thread, so a post's result
 * toast is there after a short wait. One test finishes a round and answers the sharing question.
 * The other calls autoShareScoreIfNecessary directly while it changes the enabled flag, the last
 * share date and the network.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mobile.bizo.fiszki.data.DBSelect;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** After a scored round the user is asked once about sharing; then the points go to the Facebook wall at most once a day. */
@RunWith(RobolectricTestRunner.class)
public class AutoShareTest {

	/** A round of the first game ends with that score, as the game ends it. */
	static void finishRound(AppDriver app, final int score) {
		// No tutorial taps; the menu taps (540, 210) and then (150, 170) reach the first game.
		app.openGame(0, 0, 540, 210, 150, 170);
		final GameActivity game = app.activity().getCurrentGame();
		// runOnUpdateThread puts the call on the engine's thread, and the wait after it lets the
		// dialog show.
		app.activity().runOnUpdateThread(() -> game.showResultDialog(score, true));
		TestScreen.run(500);
	}

	@Test
	public void scoredRoundAsksAndSharePostsTheScore() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppDriver app = new AppDriver().toMenu();
		finishRound(app, 30);
		assertTrue(app.screen().contains("title: Share your score"));
		assertTrue(app.press("Share"));
		TestScreen.run(500);
		assertTrue(app.screen().contains("toast: Score shared."));
		assertTrue(app.activity().getDBHelper().getDBSelect().isAutoShareEnabled(app.activity().getCurrentUserID()));
	}

	@Test
	public void postsAtMostOnceADayOnlyWhenEnabledAndOnline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppDriver app = new AppDriver().toMenu();
		MainActivity activity = app.activity();
		DBSelect select = activity.getDBHelper().getDBSelect();
		int user = activity.getCurrentUserID();
		// Marked notified so the sharing question doesn't show; with sharing disabled there is no
		// post and no toast.
		select.setAutoShareNotified(user);
		select.setAutoShareEnabled(user, false);
		activity.autoShareScoreIfNecessary();
		TestScreen.run(500);
		assertFalse(app.screen().contains("toast:"));

		select.setAutoShareEnabled(user, true);
		activity.autoShareScoreIfNecessary();
		TestScreen.run(500);
		assertTrue(app.screen().contains("toast: Score shared."));
		// A second call on the same day posts nothing. screen() shows only toasts since its last
		// call, so no toast means no new one.
		activity.autoShareScoreIfNecessary();
		TestScreen.run(500);
		assertFalse(app.screen().contains("toast:"));

		Calendar yesterday = CalendarHelper.getCurrentDate();
		yesterday.add(Calendar.DATE, -1);
		String yesterdayString = CalendarHelper.dateAsString(yesterday);
		// Backdating the last share to yesterday allows a post today. With no active network the
		// post fails and the date stays, so the next call tries again.
		select.setLastAutoShareDate(user, yesterdayString);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.autoShareScoreIfNecessary();
		TestScreen.run(500);
		assertTrue(app.screen().contains("toast: No connection. The score was not shared."));
		assertEquals(yesterdayString, select.getLastAutoShareDate(user));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		activity.autoShareScoreIfNecessary();
		TestScreen.run(500);
		assertTrue(app.screen().contains("toast: Score shared."));
	}
}
