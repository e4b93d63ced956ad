/*
 * Stores word 46 as learnt three days ago, opens the learn screen through SetsMenuTest's helpers,
 * learns one card, and opens the day's history. The first history page is today's and lists the
 * new word with its answer. One step back shows the earlier day with coche and car, and not
 * today's answer.
 */
package com.mobile.bizo.fiszki.app;

import static com.mobile.bizo.fiszki.app.SetsMenuTest.cardWord;
import static com.mobile.bizo.fiszki.app.SetsMenuTest.openLearn;
import static com.mobile.bizo.fiszki.app.SetsMenuTest.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.CalendarHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The learnt words of a day, from the learn screen's book, and the step back to an earlier learn day. */
@RunWith(RobolectricTestRunner.class)
public class LearnHistoryMenuTest {

	@Test
	public void dayListsItsLearntWords() {
		AppDriver app = new AppDriver().toMenu();
		Calendar earlier = Calendar.getInstance();
		earlier.add(Calendar.DATE, -3);
		app.exec("INSERT INTO repetitions (word_id, factor, next_date, learnt_date) VALUES (46, 3, '2099-01-01', ?)",
				CalendarHelper.dateAsString(earlier));
		openLearn(app);
		tap(app, 400, 240);
		tap(app, 400, 240);
		String word = cardWord(app);
		// The answer is the word column of the words row whose EN column equals the word shown on
		// the card.
		String answer = app.sql("SELECT word FROM words WHERE EN = ?", word);
		tap(app, 675, 270);
		tap(app, 500, 30);
		// The history title uses day.month.year with two-digit day and month.
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		String screen = app.screen();
		assertTrue(screen, screen.contains("Learnt on " + format.format(Calendar.getInstance().getTime()))
				&& screen.contains("text \"" + answer + "\"") && screen.contains("text \"" + word + "\""));
		// One tap goes back to the earlier learn day, three days before, past the empty days
		// between.
		tap(app, 70, 400);
		screen = app.screen();
		assertTrue(screen, screen.contains("Learnt on " + format.format(earlier.getTime())) && screen.contains("text \"coche\"")
				&& screen.contains("text \"car\""));
		// Today's answer must not appear, so the page lists only the earlier day's words.
		assertFalse(screen, screen.contains("text \"" + answer + "\""));
	}
}
