/*
 * Stores yesterday as the statistics preferences' last send date, starts the app, and counts the
 * Learn events logged under the GAv4 tag. learnHits filters the shadow log on every call, so each
 * assert sees every event logged so far. A recreation on the same day must add no second event.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The learning figures go to analytics at the app's start, once a calendar day. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	private static List<String> learnHits() {
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
			if (item.msg.contains("&ec=Learn")) {
				hits.add(item.msg);
			}
		}
		return hits;
	}

	@Test
	public void learningStatisticsAreSentOnceADay() {
		SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("StatisticsPreferences", Context.MODE_PRIVATE);
		Calendar yesterday = CalendarHelper.getCurrentDate();
		yesterday.add(Calendar.DATE, -1);
		// commit writes synchronously, so the date is in place before AppDriver starts the app.
		preferences.edit().putString("LastSendDate", CalendarHelper.dateAsString(yesterday)).commit();
		String today = CalendarHelper.dateAsString(CalendarHelper.getCurrentDate());

		AppDriver app = new AppDriver();
		assertEquals(1, learnHits().size());
		assertTrue(learnHits().get(0), learnHits().get(0).contains("&ea=" + today));
		assertTrue(learnHits().get(0), learnHits().get(0).contains("&ev=0"));
		// Sending moves the stored date to today, which is what blocks a second send the same day.
		assertEquals(today, preferences.getString("LastSendDate", null));

		// Recreating runs the start path again on the same day; the count staying at 1 shows that
		// the stored date held.
		app.controller.recreate();
		assertEquals(1, learnHits().size());
	}
}
