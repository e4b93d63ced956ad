/*
 * Plays one Balloons round through AppDriver and LearningGameTest's helpers. It answers right,
 * then wrong, then lets the right balloon fly away, then answers wrong again. After each step it
 * checks the lives drawn, the repetition written for the word, and finally the result dialog and
 * stored total. The timing depends on the simulated seconds run between steps.
 */
package com.mobile.bizo.fiszki.balloons;

import static com.mobile.bizo.fiszki.LearningGameTest.answer;
import static com.mobile.bizo.fiszki.LearningGameTest.number;
import static com.mobile.bizo.fiszki.LearningGameTest.question;
import static com.mobile.bizo.fiszki.LearningGameTest.repetition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.LearningGameTest;
import com.mobile.bizo.fiszki.TestScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Balloons from its tile: the balloon with the translation scores, a wrong one or the right one flying away costs a life. */
@RunWith(RobolectricTestRunner.class)
public class BalloonsGameTest {

	private static int lives(AppDriver app) {
		// Counts life.png in the dump. The limit -1 keeps trailing empty pieces, so the count is
		// pieces minus one even when the dump ends with a match.
		return app.screen().split("balloons/life.png", -1).length - 1;
	}

	@Test
	public void tappedBalloonsScoreOrCostAndTheRoundEndsInTheResultDialog() {
		// Games, the fourth tile, the tutorial, tap-to-start; the balloons come up.
		AppDriver app = new AppDriver().toMenu().openGame(700, 2, 540, 210, 640, 190);
		// A balloon starts at most 150 px below the screen and rises 62 px a second: after 3 s all answers show.
		TestScreen.run(3000);
		int score = number(app.screen(), 520, 640);
		String word = answer(app, true, 120);
		assertEquals(score, number(app.screen(), 300, 480));
		// A right answer is stored as one right and no wrong.
		assertEquals("1/0", repetition(app, word));

		TestScreen.run(5000);
		word = answer(app, false, 120);
		// The wrong balloon takes one of the three lives.
		assertEquals(2, lives(app));
		assertEquals("0/1", repetition(app, word));
		TestScreen.run(3000);
		word = question(app, app.screen(), 120)[0];
		// Twelve seconds without a tap lets the right balloon rise off the screen, which costs
		// another life and is stored as a wrong answer.
		TestScreen.run(12000);
		assertEquals(1, lives(app));
		assertEquals("0/1", repetition(app, word));

		TestScreen.run(4500);
		// The third lost life ends the round; the score from the first answer is both the score
		// and the best.
		answer(app, false, 120);
		TestScreen.run(2000);
		String screen = app.screen();
		assertTrue(screen, screen.contains("Score: " + score) && screen.contains("Best: " + score));
		assertEquals(score, LearningGameTest.total(app));
	}
}
