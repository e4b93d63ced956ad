/*
 * Tests DBHelper and DBSelect against the database built from the assets script, on a plain
 * Application context. Each test opens its own helper through open(), passing the DBFileBackuper
 * singleton, which missingDatabaseIsRestoredFromBackup relies on. Tests check the seed data and
 * the translations the sources ask for. They also cover the repetition queries by date, restoring
 * a deleted database file from backup, and CalendarHelper's date parsing.
 */
package com.mobile.bizo.fiszki.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.mobile.bizo.fiszki.CalendarHelper;
import com.mobile.bizo.fiszki.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The database: created from the assets script, words due and learnt per day, file backup. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataLayerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private DBHelper open() throws Exception {
		DBHelper helper = new DBHelper(context);
		// The backuper is passed on every open so a missing database file can be restored from its
		// backup.
		helper.openDatabase(DBFileBackuper.getInstance());
		return helper;
	}

	private static List<Integer> ids(List<Word> words) {
		// Keeps the query's order, so assertions on ids also check ordering.
		List<Integer> ids = new ArrayList<Integer>();
		for(Word word : words)
			ids.add(word.getWordID());
		return ids;
	}

	@Test
	public void firstOpenCreatesSeedWithEveryTagTheCodeReadsInBothLanguages() throws Exception {
		DBHelper helper = open();
		assertTrue(helper.isDBOpen());
		DBSelect select = helper.getDBSelect();
		Map<String, Translation> translations = select.getTranslations();
		assertEquals("Resume", translations.get("pause_dialog_resume").getTranslation("EN"));
		assertEquals("Wznów", translations.get("pause_dialog_resume").getTranslation("PL"));

		// Every tag read in the sources, by MainActivity.getString or the selector, in each language.
		Pattern tagCall = Pattern.compile("(mainActivity\\.|getDBSelect\\(\\)\\.|[^.\\w])get(?:String|Translation)\\(\"(\\w+)\"");
		List<String> missing = new ArrayList<String>();
		// The path is relative to the working directory, so the test has to run from the module
		// directory.
		try(Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for(Path file : files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList())) {
				Matcher matcher = tagCall.matcher(new String(Files.readAllBytes(file), "UTF-8"));
				while(matcher.find()) {
					Translation translation = translations.get(matcher.group(2));
					for(String language : Configuration.LANGUAGES) {
						// A tag is missing for a language when it has no translation at all or
						// only blank text; it is reported as tag/language.
						if(translation == null || translation.getTranslation(language).trim().isEmpty())
							missing.add(matcher.group(2) + "/" + language);
					}
				}
			}
		}
		assertTrue("missing: " + missing, missing.isEmpty());

		// Texts the code formats take its arguments.
		for(String language : Configuration.LANGUAGES) {
			Locale locale = new Locale(language);
			// These texts must format with their arguments without error and show them.
			assertTrue(String.format(locale, translations.get("game_locked_dialog_message").getTranslation(language), 750, 12).contains("750"));
			assertTrue(String.format(locale, translations.get("game_blocked_on_repetitions_dialog_message").getTranslation(language), 30, 100, 70).contains("70"));
			// These two only have to format without throwing IllegalFormatException.
			String.format(locale, "\n" + translations.get("facebook_score_post_description").getTranslation(language) + " %d", "App", 5);
			String.format(locale, translations.get("settings_menu_language_instruction").getTranslation(language), "English");
		}

		// Default user and settings; levels and subjects with their words.
		assertEquals(1, select.getLastUserID());
		assertNull(select.getLanguage(1));
		assertEquals(User.UserAccess.FREE, select.getUserAccess(1));
		assertEquals(3, select.getLevels().size());
		Map<Integer, Subject> subjects = select.getSubjects();
		assertEquals(4, subjects.size());
		assertEquals("Food", subjects.get(1).getLocalizedName("EN"));
		// Subject 1, Food, has 5 words at level 1, out of 60 words in all.
		assertEquals(5, subjects.get(1).getWordsCount(1));
		assertEquals(60, select.getAllWordsCount());
		helper.close();
		assertFalse(helper.isDBOpen());
	}

	@Test
	public void wordsDueByRepetitionDatesAndLearntCountsPerDay() throws Exception {
		DBSelect select = open().getDBSelect();
		select.insertRepetition(1, 3f, "2024-01-05", 0, 0, "2024-01-01");
		select.insertRepetition(2, 3f, "2024-01-03", 0, 0, "2024-01-01");
		select.insertRepetition(3, 3f, "2024-01-20", 0, 0, "2024-01-03");
		select.insertRepetition(4, 1f, "2024-01-02", 0, 0, null);
		// Word 4 is met with no learnt date; word 5 is learnt but hidden.
		select.insertRepetition(5, 3f, "2024-01-01", 0, 0, "2024-01-03");
		select.setRepetitionHidden(5, true);

		// Met but not learnt comes back in learning; never met are new.
		HashSet<Integer> levels = new HashSet<Integer>(Arrays.asList(1, 2));
		HashSet<Integer> food = new HashSet<Integer>(Arrays.asList(1));
		// Only word 4 is met but not learnt; words 6 to 10 of Food were never met.
		assertEquals(Arrays.asList(4), ids(select.getNotLearntOldWords(levels, food, 10)));
		assertEquals(Arrays.asList(6, 7, 8, 9, 10), ids(select.getNotLearntNewWords(levels, food, 10)));

		assertEquals(2, select.getLearntWordsCountFromDay("2024-01-01"));
		// Hidden word 5 still counts, with word 3, on 2024-01-03; words 1 and 2 give the 2 on
		// 2024-01-01.
		assertEquals(2, select.getLearntWordsCountFromDay("2024-01-03"));
		assertEquals(4, select.getAllLearntWordsCount());
		assertEquals(Integer.valueOf(2), select.getLearntWordsBetweenDates("2024-01-01", "2024-01-31").get("2024-01-03"));
		assertEquals(Arrays.asList(3, 5), ids(select.getLearntWordsFromDay("2024-01-03")));
		assertEquals("2024-01-01", select.getPreviousLearnDate("2024-01-03"));
		assertEquals("2024-01-03", select.getNextLearnDate("2024-01-01"));
		// No learn date follows 2024-01-03, so the result is null.
		assertNull(select.getNextLearnDate("2024-01-03"));
		assertEquals(4, select.getSubjects().get(1).getLearntWordsCount(1));

		// Learning the met word replaces its row.
		select.insertRepetition(4, 1f, "2024-01-06", 0, 0, "2024-01-05");
		assertEquals(1, select.getLearntWordsCountFromDay("2024-01-05"));
		assertTrue(select.getNotLearntOldWords(levels, food, 10).isEmpty());
	}

	@Test
	public void missingDatabaseIsRestoredFromBackup() throws Exception {
		DBHelper helper = open();
		helper.getDBSelect().setWordsPerDay(1, 42);
		helper.close();
		// The backup is made after close, so it holds the 42 words a day.
		assertTrue(DBFileBackuper.getInstance().backup(context));

		File file = context.getDatabasePath(DBHelper.DB_NAME);
		assertTrue(file.delete());
		helper = open();
		// Reopening after deleting the file restores the backed-up value instead of a fresh seed.
		assertEquals(42, helper.getDBSelect().getWordsPerDay(1));
		helper.close();
	}

	@Test
	public void badDateTextIsRejected() {
		// The text "null", an impossible date, trailing text and null must all throw
		// IllegalArgumentException.
		for(String text : new String[] {"null", "2024-02-30", "2024-01-01x", null}) {
			try {
				CalendarHelper.dateFromString(text);
				fail(text);
			} catch(IllegalArgumentException expected) {
			}
		}
		// The current date survives a format and parse round trip.
		assertNotNull(CalendarHelper.dateFromString(CalendarHelper.dateAsString(CalendarHelper.getCurrentDate())));
	}
}
