/*
 * Plays a Helicopter round through the app and reads the helicopter's height back from the screen
 * dump. A held touch must make the helicopter rise and a release must make it sink. Left alone, it
 * then crashes, and the score drawn in play must match the Score and Best lines of the result.
 */
package com.mobile.bizo.fiszki.helicopter;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.TestScreen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelicopterGameTest {

	/**
	 * Returns the y of the first helicopter sprite line in the dump, which the pattern lets be
	 * negative, and fails the test when there is none.
	 */
	private static int helicopterY(AppDriver app) {
		Matcher matcher = Pattern.compile("helicopter/helicopter.png tile \\d+ at \\d+,(-?\\d+)").matcher(app.screen());
		assertTrue(matcher.find());
		return Integer.parseInt(matcher.group(1));
	}

	/** The helicopter climbs while the finger is down and sinks once it is lifted; the floor ends the round with the time flown as score. */
	@Test
	public void touchLiftsReleaseDropsAndACrashEndsTheRound() {
		AppDriver app = new AppDriver().toMenu();
		app.setTodayRepetitions(MainActivity.CASUAL_GAME_BLOCK_LIMIT);
		// Games, the casual button, Helicopter, two tutorial pages.
		app.openGame(1000, 2, 590, 235, 400, 428, 486, 210);
		// The bricks reach the helicopter 1.2 s after the start at the earliest.
		app.touch(MotionEvent.ACTION_DOWN, 400, 240);
		TestScreen.run(400);
		int y = helicopterY(app);
		TestScreen.run(50);
		// Screen y grows downward, so a smaller value means the helicopter climbed during those 50
		// ms.
		assertTrue(helicopterY(app) < y);
		app.touch(MotionEvent.ACTION_UP, 400, 240);
		TestScreen.run(400);
		y = helicopterY(app);
		TestScreen.run(50);
		assertTrue(helicopterY(app) > y);

		TestScreen.run(3000);
		String screen = app.screen();
		// The in-game score is the first number drawn at an x starting with 7, and it must be
		// positive after about 3.9 s of flight.
		Matcher score = Pattern.compile("text \"(\\d+)\" at 7").matcher(screen);
		assertTrue(screen, score.find() && Integer.parseInt(score.group(1)) > 0);
		assertTrue(screen, screen.contains("Score: " + score.group(1)) && screen.contains("Best: " + score.group(1)));
	}
}
