/*
 * Converts between Calendar values and the text forms used for stored dates. Formatting always
 * uses the calendar's own time zone and US digits. Parsing is strict and needs the whole string to
 * match. Date comparisons work on the formatted text, so the time of day is ignored.
 */
package com.mobile.bizo.fiszki;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Dates as stored in the database: "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss" (sortable as text). */
public class CalendarHelper {
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String dateAsString(Calendar calendar) {
		return format(DATE_FORMAT, calendar);
	}

	/** month is 0-based, as Calendar.MONTH. */
	public static String dateAsString(int day, int month, int year) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes every field first, so the result carries midnight and no leftover time
		// from "now"; month 0 is January.
		calendar.clear();
		calendar.set(year, month, day);
		return dateAsString(calendar);
	}

	public static String dateTimeAsString(Calendar calendar) {
		return format(DATE_TIME_FORMAT, calendar);
	}

	/** @throws IllegalArgumentException when text is null or not a date in the stored format */
	public static Calendar dateFromString(String text) {
		return parse(DATE_FORMAT, text);
	}

	/** @throws IllegalArgumentException when text is null or not a date-time in the stored format */
	public static Calendar dateTimeFromString(String text) {
		return parse(DATE_TIME_FORMAT, text);
	}

	public static boolean isDatesSame(Calendar a, Calendar b) {
		return compareDatesWithoutTime(a, b) == 0;
	}

	public static int compareDatesWithoutTime(Calendar a, Calendar b) {
		// Zero-padded year-month-day text sorts as dates do, so a string compare gives the date
		// order. Each side is taken in its own calendar's time zone.
		return dateAsString(a).compareTo(dateAsString(b));
	}

	/** Today at 00:00:00. */
	public static Calendar getCurrentDate() {
		// The round trip through text drops the time, leaving midnight in the default time zone.
		return dateFromString(dateAsString(Calendar.getInstance()));
	}

	private static String format(String pattern, Calendar calendar) {
		// The US locale keeps the digits ASCII whatever the device language, so the stored text
		// parses back.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		// Using the calendar's own time zone keeps the date it reports, rather than the device's.
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}

	private static Calendar parse(String pattern, String text) {
		if(text == null)
			throw new IllegalArgumentException("no date");
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(text, position);
		// A parse that stops early, such as a date-time string read with DATE_FORMAT, leaves the
		// index short of the length and is rejected.
		if(date == null || position.getIndex() != text.length())
			throw new IllegalArgumentException("bad date: " + text);
		Calendar calendar = Calendar.getInstance();
		// The returned calendar is in the default time zone, whatever zone the text was written
		// in.
		calendar.setTime(date);
		return calendar;
	}
}
