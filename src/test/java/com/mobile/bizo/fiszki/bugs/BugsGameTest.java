/*
 * Plays one Bugs round: it waits for a bug on screen, taps it and checks the score, then lets the
 * energy run out into the result dialog. Today's repetitions are set to the casual game limit
 * first, so the game opens.
 */
package com.mobile.bizo.fiszki.bugs;

import static org.junit.Assert.assertTrue;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.TestScreen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BugsGameTest {

	/** A tapped bug is squashed and scores; the energy running out ends the round. */
	@Test
	public void aTappedBugScoresAndTheEnergyEndsTheRound() {
		AppDriver app = new AppDriver().toMenu();
		app.setTodayRepetitions(MainActivity.CASUAL_GAME_BLOCK_LIMIT);
		// Games, the casual button, Bugs, tap to start.
		app.openGame(1000, 1, 590, 235, 400, 428, 314, 210);
		// Matches a ladybird or butterfly with x from 1 to 679, capturing x and y. The matcher is
		// made on an empty string and reset with each new dump.
		Matcher bug = Pattern.compile("(ladybird|butterfly).png tile \\d+ at ([1-9]\\d?|[1-5]\\d\\d|6[0-7]\\d),(\\d+)").matcher("");
		// Polls every 100 ms for up to 5 s until a bug is found.
		for (int i = 0; i < 50 && !bug.reset(app.screen()).find(); i++) {
			TestScreen.run(100);
		}
		// Taps 32 px right and below the sprite's top-left corner.
		app.tap(Integer.parseInt(bug.group(2)) + 32, Integer.parseInt(bug.group(3)) + 32);
		TestScreen.run(100);
		String screen = app.screen();
		// The first number text in the dump is taken as the score.
		Matcher score = Pattern.compile("text \"(\\d+)\" at ").matcher(screen);
		assertTrue(screen, screen.contains("plus_animation.png") && score.find() && Integer.parseInt(score.group(1)) > 0);

		// Thirty seconds without taps run the energy out.
		TestScreen.run(30000);
		screen = app.screen();
		assertTrue(screen, screen.contains("ResultDialog") && screen.contains("Score: " + score.group(1)) && screen.contains("Best: " + score.group(1)));
	}
}
