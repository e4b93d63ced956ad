/*
 * Writes rows straight into the repetitions tables, opens the statistics screen from the menu, and
 * reads the counts and the calendar from the screen dump. Two days of the current month are used:
 * other is the 1st, or the 2nd when today is the 1st, so the two always differ and both stay in
 * the month the calendar shows. Tapping other's cell switches the day's counts.
 */
package com.mobile.bizo.fiszki.app;

import static com.mobile.bizo.fiszki.app.SetsMenuTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.fiszki.AppDriver;
import com.mobile.bizo.fiszki.CalendarHelper;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Statistics: totals, the day's learnt and revised counts, marked calendar days and the chart, all from the database. */
@RunWith(RobolectricTestRunner.class)
public class InfoMenuTest {

	@Test
	public void countsAndChartComeFromTheDatabase() {
		AppDriver app = new AppDriver().toMenu();
		Calendar today = Calendar.getInstance();
		Calendar other = (Calendar) today.clone();
		other.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
		String todayText = CalendarHelper.dateAsString(today), otherText = CalendarHelper.dateAsString(other);
		// Words 1 and 2 are learnt today, word 3 on the other day and word 4 never (its
		// learnt_date is NULL), so the total learnt is 3.
		app.exec("INSERT INTO repetitions (word_id, factor, next_date, learnt_date) VALUES (1, 3, '2099-01-01', ?1), (2, 3, '2099-01-01', ?1), "
				+ "(3, 3, '2099-01-01', ?2), (4, 1, '2099-01-01', NULL)", todayText, otherText);
		// Today has one revision (word 1) and the other day three (words 2, 3 and 4).
		app.exec("INSERT INTO repetitions_history (word_id, date) VALUES (1, ?1), (2, ?2), (3, ?2), (4, ?2)", todayText, otherText);
		tap(app, 290, 400);
		String screen = app.screen();
		// The total is 3, and today shows 2 learnt and 1 revised; each label is followed directly
		// by its number in the dump.
		assertTrue(screen, screen.contains("text \"Words learnt\" at 425,94\n  text \"3\"") && screen.contains("text \"Learnt\" at 425,184\n  text \"2\"")
				&& screen.contains("text \"Revised\" at 425,224\n  text \"1\"") && screen.contains("chart_point.png"));
		// split with limit -1 keeps trailing empty parts, so the part count minus 1 is the number
		// of occurrences: exactly one marked cell.
		assertEquals(1, screen.split("info_calendar_cell_marked.png", -1).length - 1);
		// Finds where the other day's number is drawn, so its cell can be tapped.
		Matcher day = Pattern.compile("text \"" + other.get(Calendar.DAY_OF_MONTH) + "\" at (\\d+),(\\d+)").matcher(screen);
		assertTrue(day.find());
		// A tap a few pixels right of and below the number's position lands in that day's cell.
		tap(app, Integer.parseInt(day.group(1)) + 8, Integer.parseInt(day.group(2)) + 10);
		screen = app.screen();
		// The other day shows word 3 learnt and three revisions.
		assertTrue(screen, screen.contains("text \"Learnt\" at 425,184\n  text \"1\"") && screen.contains("text \"Revised\" at 425,224\n  text \"3\""));
	}
}
