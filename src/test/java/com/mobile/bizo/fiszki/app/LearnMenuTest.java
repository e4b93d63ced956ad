/*
 * Drives the Learn screen end to end through AppDriver under Robolectric, checking both the screen
 * dump and the rows the app writes. Each test builds a fresh app, reaches the menu and uses
 * SetsMenuTest's tap, openLearn and cardWord, so every tap is followed by 1200 ms of simulated
 * time before the screen is read. Database state is seeded with exec before openLearn, so the
 * Learn screen starts from those rows. It is read back with sql afterwards, mostly through
 * repetition. The daily counter is read as screen text such as "0 / 10".
 */
package com.mobile.bizo.fiszki.app;

import static com.mobile.bizo.fiszki.app.SetsMenuTest.cardWord;
import static com.mobile.bizo.fiszki.app.SetsMenuTest.openLearn;
import static com.mobile.bizo.fiszki.app.SetsMenuTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.billing.Store;
import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.CalendarHelper;
import com.mobile.bizo.fiszki.TestScreen;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Learning: a word, its answer, yes / no / delete with their repetitions, the daily counter, the reports and the panels. */
@RunWith(RobolectricTestRunner.class)
public class LearnMenuTest {
	/**
	 * Tap positions shared by the tests. The code taps SHOW_X with SHOW_Y to reveal an answer,
	 * then SHOW_X with YES_Y, NO_Y or DELETE_Y to answer it.
	 */
	private static final float SHOW_X = 675, SHOW_Y = 255, YES_Y = 270, NO_Y = 355, DELETE_Y = 145;

	/**
	 * Formatted with CalendarHelper.dateAsString so it can be compared as text with the
	 * learnt_date column written on a yes or a delete.
	 */
	private static String today() {
		return CalendarHelper.dateAsString(Calendar.getInstance());
	}

	/** Opens Learn and taps through its first-time tutorial, which ends with the first answer shown. */
	private static AppDriver learning() {
		AppDriver app = new AppDriver().toMenu();
		openLearn(app);
		// After the second centre tap the first card's answer is already shown, so callers may
		// answer it without tapping Show first.
		tap(app, 400, 240);
		tap(app, 400, 240);
		return app;
	}

	private static String repetition(AppDriver app, String english) {
		// One row as "factor learnt_date hidden", with '-' for a null learnt_date. A yes gives
		// "3.0 <today> 0", a no "1.0 - 0" and a delete "3.0 <today> 1".
		return app.sql("SELECT factor || ' ' || ifnull(learnt_date, '-') || ' ' || hidden FROM repetitions r JOIN words w ON w.id = r.word_id WHERE w.EN = ?", english);
	}

	@Test
	public void answersMoveOnAndWriteRepetitions() {
		AppDriver app = learning();
		String first = cardWord(app);
		String answer = app.sql("SELECT word FROM words WHERE EN = ?", first);
		// Before any answer the counter reads 0 / 10, and the first answer is visible straight
		// from the tutorial.
		assertTrue(app.screen(), app.screen().contains("text \"" + answer + "\"") && app.screen().contains("text \"0 / 10\""));
		// A yes writes factor 3.0 with today's date, which counts the word as learnt.
		tap(app, SHOW_X, YES_Y);
		assertEquals("3.0 " + today() + " 0", repetition(app, first));
		String second = cardWord(app);
		assertFalse(second.equals(first));
		// The next card starts hidden ("?") and the counter has moved to 1 / 10.
		assertTrue(app.screen(), app.screen().contains("text \"?\"") && app.screen().contains("text \"1 / 10\""));
		// Tapping the card itself at (200,250) also reveals the answer, like the Show position.
		tap(app, 200, 250);
		assertTrue(app.screen(), app.screen().contains("text \"" + app.sql("SELECT word FROM words WHERE EN = ?", second) + "\""));
		// A no writes factor 1.0 and no learnt date, so the counter does not move for this word.
		tap(app, SHOW_X, NO_Y);
		assertEquals("1.0 - 0", repetition(app, second));
		String third = cardWord(app);
		tap(app, SHOW_X, SHOW_Y);
		// Delete asks for confirmation; the press must find the Delete button or the test fails
		// with the screen dump.
		tap(app, SHOW_X, DELETE_Y);
		assertTrue(app.screen(), app.press("Delete"));
		TestScreen.run(1000);
		assertEquals("3.0 " + today() + " 1", repetition(app, third));
		// Counter trace: the yes counts 1, the no counts 0 and the delete counts 1, giving 2 / 10.
		assertTrue(app.screen(), app.screen().contains("text \"2 / 10\"") && app.screen().contains("text \"?\""));
	}

	/** The day's ten words learnt from a fresh start; then Revise asks only them, also once all were asked lately, and writes every answer. */
	@Test
	public void reviseAsksLearntWordsAndWritesEachAnswer() {
		AppDriver app = learning();
		// The first answer is already shown by the tutorial, so Show is tapped only from the
		// second word on.
		for (int i = 0; i < 10; i++) {
			if (i > 0) {
				tap(app, SHOW_X, SHOW_Y);
			}
			tap(app, SHOW_X, YES_Y);
		}
		// This tap on the finished-day panel starts Revise.
		tap(app, SHOW_X, 340);
		// Twelve questions against ten learnt words force Revise to ask some words a second time.
		for (int i = 0; i < 12; i++) {
			String word = cardWord(app);
			assertTrue(word, app.sql("SELECT learnt_date FROM repetitions r JOIN words w ON w.id = r.word_id WHERE w.EN = ?", word) != null);
			tap(app, SHOW_X, SHOW_Y);
			// Alternates yes and no so both answers are shown to reach repetitions_history.
			tap(app, SHOW_X, i % 2 == 0 ? YES_Y : NO_Y);
			// Every answer adds exactly one history row, so after i + 1 answers the count is i +
			// 1.
			assertEquals(String.valueOf(i + 1), app.sql("SELECT COUNT(*) FROM repetitions_history"));
		}
	}

	@Test
	public void reportedErrorIsSentAndThanked() {
		AppDriver app = learning();
		String word = cardWord(app);
		// The tap at (200,450) opens the report dialog, whose text holds the card's word.
		tap(app, 200, 450);
		String screen = app.screen();
		assertTrue(screen, screen.contains("title: Report an error") && screen.contains("text: " + word));
		assertTrue(app.type("la corrección"));
		assertTrue(app.press("Send"));
		TestScreen.run(500);
		screen = app.screen();
		assertTrue(screen, screen.contains("toast: Thank you for the report.") && !screen.contains("title: Report an error"));
		// The report is checked through the analytics hits logged under tag GAv4. The event label
		// carries the typed text, the category carries TranslationErrorEN, and the body holds the
		// answer and the word joined by semicolons.
		String hits = ShadowLog.getLogsForTag("GAv4").toString();
		assertTrue(hits, hits.contains("&el=la corrección") && hits.contains("&ec=TranslationErrorEN")
				&& hits.contains(";" + app.sql("SELECT word FROM words WHERE EN = ?", word) + ";" + word));
	}

	/** The day's budget used up: the panel, and a larger budget set from it brings the next word. */
	@Test
	public void allLearntTodayPanelAndMoreWordsFromSettings() {
		AppDriver app = new AppDriver().toMenu();
		// Ids 16 to 24 inclusive give nine words learnt today, with a far-future next_date. This
		// makes the counter start at 9 / 10, so one yes uses up the day.
		app.exec("INSERT INTO repetitions (word_id, factor, next_date, learnt_date) SELECT id, 3, '2099-01-01', ? FROM words WHERE id BETWEEN 16 AND 24",
				today());
		openLearn(app);
		tap(app, 400, 240);
		tap(app, 400, 240);
		assertTrue(app.screen(), app.screen().contains("text \"9 / 10\""));
		tap(app, SHOW_X, YES_Y);
		String screen = app.screen();
		assertTrue(screen, screen.contains("Congratulations!") && screen.contains("All words for today are learnt!")
				&& screen.contains("text \"Games\"") && screen.contains("text \"Settings\"") && screen.contains("text \"Revise\""));
		// Opens Settings from the panel; the next tap raises the words per day, which the counter
		// later shows as 50.
		tap(app, 675, 264);
		tap(app, 365, 137);
		app.back();
		// Back returns to Learn, now with 9 + 1 = 10 words learnt of 50 and a fresh hidden card
		// instead of the panel.
		TestScreen.run(1500);
		screen = app.screen();
		assertFalse(screen, screen.contains("Congratulations!"));
		assertTrue(screen, screen.contains("text \"10 / 50\"") && screen.contains("text \"?\""));
	}

	/** At the free word limit learning is blocked with an offer to buy; buying brings the words back. */
	@Test
	public void freeWordLimitBlocksUntilBought() {
		AppDriver app = new AppDriver().toMenu();
		// The recursive CTE yields ids 1000 to 1149, 150 words in level 3 and subject 1. All are
		// then marked learnt on an old date, enough to reach the free limit.
		app.exec("WITH RECURSIVE n(i) AS (SELECT 1000 UNION ALL SELECT i + 1 FROM n WHERE i < 1149) "
				+ "INSERT INTO words (id, word, type, level_id, subject_id, EN, PL) SELECT i, 'w' || i, 'noun', 3, 1, 'w' || i, 'w' || i FROM n");
		app.exec("INSERT INTO repetitions (word_id, factor, next_date, learnt_date) SELECT id, 3, '2099-01-01', '2020-01-01' FROM words WHERE id >= 1000");
		openLearn(app);
		String screen = app.screen();
		assertTrue(screen, screen.contains("title: Word limit reached") && screen.contains("Buy the full version to learn more words.")
				&& screen.contains("text \"Buy\"") && !screen.contains("text \"Settings\""));
		// The blocked screen must not have started any of the seeded words below id 1000.
		assertEquals("0", app.sql("SELECT COUNT(*) FROM repetitions WHERE word_id < 1000"));
		// The store is marked paid before Buy is pressed, so the purchase flow that follows finds
		// the full version.
		Store.setPaidForTest(app.activity());
		app.press("Buy");
		TestScreen.run(1000);
		// The purchase ends in a dialog whose OK must be present for the test to go on.
		assertTrue(app.screen(), app.press("OK"));
		TestScreen.run(1000);
		screen = app.screen();
		assertFalse(screen, screen.contains("Word limit reached"));
		// After buying, the Learn card with its category is shown instead of the limit screen.
		assertTrue(screen, screen.contains("text \"?\"") && screen.contains("Category: "));
	}
}
