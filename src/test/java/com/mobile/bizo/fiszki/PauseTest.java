/*
 * Reaches a quiz that has already lost a life and exercises the pause dialog the back key opens:
 * which buttons it lists in a learning game and in an extra game, what each button does, and how a
 * recreated activity comes back paused with the old game stopped.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A game paused by the back key: the pause dialog's buttons, the skip back from an extra game, recreation. */
@RunWith(RobolectricTestRunner.class)
public class PauseTest {
	/**
	 * The life sprite as it appears in the screen dump.
	 */
	private static final String LIFE = "sprite gfx/quiz/life.png";

	/** From the menu through the games menu into a running quiz that has let one answer time out. */
	private static AppDriver quizWithALifeLost() {
		AppDriver app = new AppDriver().toMenu().openGame(1000, 2, 540, 210, 170, 190);
		// 11 seconds lets the first answer time out, taking lives from 3 to 2.
		TestScreen.run(11000);
		assertEquals(app.screen(), 2, count(app.screen(), LIFE));
		return app;
	}

	private static int count(String screen, String what) {
		// Counts occurrences the same way LearningGameTest.lives does.
		return screen.split(what, -1).length - 1;
	}

	@Test
	public void pauseDialogResumesRestartsOrGoesToTheMenu() {
		AppDriver app = quizWithALifeLost();
		app.back();
		String screen = app.screen();
		// The dump lists the buttons in this order; Skip is offered only in an extra game.
		assertTrue(screen, screen.contains("text: Resume\n  text: Restart\n  text: Menu") && !screen.contains("Skip"));
		assertTrue(app.activity().isPaused());

		app.press("Resume");
		TestScreen.run(500);
		assertFalse(app.activity().isPaused());
		assertTrue(app.showingDialogs().isEmpty());

		app.back();
		app.press("Restart");
		TestScreen.run(500);
		screen = app.screen();
		// A restart brings back three lives and the tap-to-start prompt.
		assertTrue(screen, count(screen, LIFE) == 3 && screen.contains("Tap to start") && app.showingDialogs().isEmpty());

		app.back();
		app.press("Menu");
		TestScreen.run(1000);
		screen = app.screen();
		assertTrue(screen, screen.contains("sprite gfx/app/menu_background.png") && !screen.contains(LIFE));
	}

	@Test
	public void skipTakesAnExtraGameBackToTheLearningGame() {
		final AppDriver app = quizWithALifeLost();
		// The extra game is launched on the engine's update thread, where scene changes are made.
		app.activity().runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				app.activity().launchExtraGame(GameActivity.GameTag.MEMORY);
			}
		});
		TestScreen.run(2000);
		assertFalse(app.screen(), app.screen().contains(LIFE));
		app.back();
		String screen = app.screen();
		assertTrue(screen, screen.contains("text: Resume\n  text: Skip") && !screen.contains("Restart") && !screen.contains("Menu"));

		app.press("Skip");
		TestScreen.run(2000);
		// Skipping returns to the same quiz, still with two lives.
		assertEquals(app.screen(), 2, count(app.screen(), LIFE));
		assertTrue(app.showingDialogs().isEmpty());
	}

	/** Recreated while the pause dialog shows, the old activity's game stops with it: nothing is answered while the new one waits paused. */
	@Test
	public void recreatedWhilePausedLeavesNoOldGameRunning() {
		AppDriver app = quizWithALifeLost();
		app.back();
		// Answers recorded before recreation; 25 seconds is longer than the answer timeout, so an
		// old game still running would add rows.
		String answered = app.sql("select count(*) from repetitions_history");
		app.controller.recreate();
		TestScreen.run(25000);
		assertEquals(answered, app.sql("select count(*) from repetitions_history"));
		assertTrue(app.activity().isPaused());
	}

	@Test
	public void recreatedAppComesBackPausedInTheSameGame() {
		AppDriver app = quizWithALifeLost();
		// Recreated without the back key, the activity still comes back paused in the quiz.
		app.controller.recreate();
		TestScreen.run(2000);
		String screen = app.screen();
		assertEquals(screen, 2, count(screen, LIFE));
		assertTrue(screen, screen.contains("text: Resume\n  text: Restart\n  text: Menu"));
		assertTrue(app.activity().isPaused());
	}
}
