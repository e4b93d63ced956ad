/*
 * Plays Quiz through AppDriver and checks the learning-game loop. Static helpers read the screen
 * dump: number takes top-bar values, question finds the asked word by looking shown texts up in
 * the words table, answer taps a right or wrong option, and repetition and total read the database
 * and the highscores. Other tests reuse these helpers and startQuiz.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The learning-game loop (questions, points, combo, revisions, result dialog, save, extra game), played in Quiz. */
@RunWith(RobolectricTestRunner.class)
public class LearningGameTest {
	/**
	 * Matches a dump line such as text "12" at 400,5, capturing the text, x and y.
	 */
	private static final Pattern TEXT = Pattern.compile("text \"([^\"]*)\" at (-?\\d+),(-?\\d+)");

	/** The number shown in the top bar between minX and maxX (score at 400, points at 580). */
	public static int number(String screen, int minX, int maxX) {
		Matcher text = TEXT.matcher(screen);
		while (text.find()) {
			int x = Integer.parseInt(text.group(2));
			// y below 20 is the top bar; the first text in the x range wins.
			if (Integer.parseInt(text.group(3)) < 20 && x >= minX && x < maxX) {
				// Strips the plus sign, so "+100" reads 100.
				return Integer.parseInt(text.group(1).replace("+", ""));
			}
		}
		throw new AssertionError(screen);
	}

	/** The shown texts above minAnswerY that are a word's English text; first the question, then its translation. */
	public static String[] question(AppDriver app, String screen, int minAnswerY) {
		Matcher text = TEXT.matcher(screen);
		while (text.find()) {
			int y = Integer.parseInt(text.group(3));
			// A text counts as the question only between the bar and the answers and only if it is
			// some word's EN value; the first such text in dump order is taken.
			String answer = y > 20 && y < minAnswerY ? app.sql("SELECT word FROM words WHERE EN = ?", text.group(1)) : null;
			if (answer != null) {
				return new String[] {text.group(1), answer};
			}
		}
		throw new AssertionError(screen);
	}

	/** Taps the shown answer below minY that is (or is not) the question's translation; returns the question. */
	public static String answer(AppDriver app, boolean correct, int minY) {
		String screen = app.screen();
		String[] question = question(app, screen, minY);
		Matcher text = TEXT.matcher(screen);
		while (text.find()) {
			// When correct is false, the first option below minY that is not the translation is
			// tapped.
			if (Integer.parseInt(text.group(3)) >= minY && text.group(1).equals(question[1]) == correct) {
				// The dump gives the text's position; 5 px in keeps the tap on the option.
				app.tap(Integer.parseInt(text.group(2)) + 5, Integer.parseInt(text.group(3)) + 5);
				return question[0];
			}
		}
		throw new AssertionError(screen);
	}

	/** "repetitions/mistakes" of the word asked as question. */
	public static String repetition(AppDriver app, String question) {
		// SQLite's || builds the string, e.g. 1 repetition and 0 mistakes gives "1/0".
		return app.sql("SELECT repetitions || '/' || mistakes FROM repetitions WHERE word_id = (SELECT id FROM words WHERE EN = ?)", question);
	}

	public static int total(AppDriver app) {
		return HighscoresManager.getHighestScore(app.activity(), GameActivity.GameTag.ALL);
	}

	private static int lives(String screen) {
		// The -1 limit keeps trailing empty parts, so three sprites give four parts and a count of
		// 3.
		return screen.split("quiz/life.png", -1).length - 1;
	}

	/** The menu's Games, the Quiz tile, the tutorial and tap-to-start. */
	static AppDriver startQuiz() {
		return new AppDriver().toMenu().openGame(700, 2, 540, 210, 180, 190);
	}

	@Test
	public void answersScoreWithComboWriteRevisionsAndTheRoundEndsInTheResultDialog() {
		AppDriver app = startQuiz();
		int points = number(app.screen(), 520, 640);
		String first = answer(app, true, 290);
		// The first right answer adds exactly the shown points, with no combo bonus.
		assertEquals(points, number(app.screen(), 300, 480));
		assertEquals("1/0", repetition(app, first));
		// Waits for the next question to appear.
		TestScreen.run(2500);
		// The second right answer in a row adds a tenth of the level's 100 points.
		points = number(app.screen(), 520, 640);
		int score = number(app.screen(), 300, 480) + points + 10;
		answer(app, true, 290);
		assertEquals(score, number(app.screen(), 300, 480));
		TestScreen.run(2500);
		String wrong = answer(app, false, 290);
		// A wrong answer leaves the score and costs one of three lives.
		assertEquals(score, number(app.screen(), 300, 480));
		assertEquals(2, lives(app.screen()));
		assertEquals("0/1", repetition(app, wrong));
		TestScreen.run(2500);
		// The combo started again.
		score += number(app.screen(), 520, 640);
		answer(app, true, 290);
		assertEquals(score, number(app.screen(), 300, 480));
		// The sand runs out (10 s at level 1), then one more wrong answer ends the round.
		TestScreen.run(2000 + 10500);
		// The timeout cost a life too, leaving one.
		assertEquals(1, lives(app.screen()));
		TestScreen.run(1500);
		answer(app, false, 290);
		TestScreen.run(2500);
		String screen = app.screen();
		assertTrue(screen, screen.contains("ResultDialog") && screen.contains("Score: " + score) && screen.contains("Best: " + score));
		// total reads the highest score over all games, so the best round is what is stored.
		assertEquals(score, total(app));

		app.press("No, thanks");
		app.tap(460, 330);
		TestScreen.run(700);
		app.tap(400, 240);
		TestScreen.run(700);
		// Three wrong answers end a fresh round with three lives and score 0, which leaves the
		// best untouched.
		for (int i = 0; i < 3; i++) {
			answer(app, false, 290);
			TestScreen.run(2500);
		}
		screen = app.screen();
		assertTrue(screen, screen.contains("Score: 0") && screen.contains("Best: " + score));
		assertEquals(score, total(app));
	}

	@Test
	public void aRecreatedGameComesBackWithItsQuestionAndCreditsARoundOnce() {
		AppDriver app = startQuiz();
		answer(app, true, 290);
		int score = number(app.screen(), 300, 480);
		TestScreen.run(2500);
		String question = question(app, app.screen(), 290)[0];
		answer(app, false, 290);
		TestScreen.run(2500);
		String asked = question(app, app.screen(), 290)[0];

		// The recreated activity shows the same question, score and lives, and the earlier mistake
		// stays recorded.
		app.recreateAndResume();
		TestScreen.run(500);
		String screen = app.screen();
		assertEquals(asked, question(app, screen, 290)[0]);
		assertEquals(score, number(screen, 300, 480));
		assertEquals(2, lives(screen));
		assertEquals("0/1", repetition(app, question));

		answer(app, false, 290);
		TestScreen.run(2500);
		answer(app, false, 290);
		TestScreen.run(2500);
		assertTrue(app.screen().contains("Score: " + score));
		assertEquals(score, total(app));
		app.press("No, thanks");
		// Recreated while the result dialog is up, the round is shown again but not credited
		// twice.
		app.recreateAndResume();
		TestScreen.run(500);
		screen = app.screen();
		assertTrue(screen, screen.contains("ResultDialog") && screen.contains("Score: " + score));
		assertEquals(score, total(app));
	}

	/** Right answers fill the extra-game bar until the wheel comes; it gives Helicopter (left by its result dialog), then Memory (skipped). */
	@Test
	public void theExtraGameBarSpinsTheWheelAndTheExtraGameReturnsToTheQuiz() {
		AppDriver app = startQuiz();
		// A fixed seed makes the wheel land on Helicopter first and Memory second.
		ReflectionHelpers.setField(app.activity().getGamesWheel(), "random", new Random(66));
		for (int round = 0; round < 2; round++) {
			// At most 14 right answers per round, stopping as soon as the wheel shows.
			for (int i = 0; i < 14 && !app.screen().contains("GamesWheel"); i++) {
				answer(app, true, 290);
				TestScreen.run(2500);
			}
			TestScreen.run(4000);
			assertTrue(app.screen().contains("Swipe to spin the wheel"));
			int score = number(app.screen(), 300, 480);
			// A horizontal swipe across the wheel spins it.
			app.drag(330, 150, 470, 150);
			TestScreen.run(8000);
			assertTrue(app.screen().contains(round == 0 ? "helicopter/" : "memory/"));
			// The tutorial's pages, tap-to-start, one more tap.
			for (int i = 0; i < 4; i++) {
				app.tap(400, 240);
				TestScreen.run(1000);
			}
			if (round == 0) {
				// Helicopter, untouched, falls and crashes.
				TestScreen.run(5000);
				assertTrue(app.screen(), app.screen().contains("Continue"));
				app.tap(260, 330);
				app.press("No, thanks");
			} else {
				// Recreated in Memory, the parked quiz comes back from the save too.
				app.recreateAndResume();
				TestScreen.run(500);
				app.back();
				TestScreen.run(500);
				assertTrue(app.press("Skip"));
			}
			TestScreen.run(1500);
			String screen = app.screen();
			// Back in the quiz, the score from before the extra game is kept and a question is
			// asked again.
			assertEquals(score, number(screen, 300, 480));
			question(app, screen, 290);
		}
	}
}
