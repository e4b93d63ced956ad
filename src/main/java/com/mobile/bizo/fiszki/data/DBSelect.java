/*
 * Reads and writes the app's SQLite data: per-user settings, tutorial show counts, levels,
 * subjects, interface texts, words and their repetition schedules. Word queries start from
 * WORD_SELECT and are decoded by queryWords, so the column positions of that select and of the
 * reader must stay in step. readTexts turns the per-language text columns into a language-to-text
 * map. The queries that append languageFilter() follow whatever setCurrentLanguage last stored.
 * Placeholders and their values are built side by side, so each value must be added to the args
 * list in the order its ? appears in the SQL.
 */
package com.mobile.bizo.fiszki.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.mobile.bizo.fiszki.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Queries and updates. Texts of words, levels, subjects and translations sit in one column per
 * language of Configuration.LANGUAGES. A word is learnt once its repetition has a learnt date;
 * dates are CalendarHelper strings.
 */
public class DBSelect {
	/**
	 * Built once when the class loads, as ", <lang>, <lang>..." in Configuration.LANGUAGES order,
	 * so it goes straight after another column, and readTexts reads the texts back in that same
	 * order.
	 */
	private static final String LANGUAGE_COLUMNS = languageColumns("");
	/**
	 * Fixed column order: id 0, word 1, type 2, level_id 3, subject_id 4, is_default 5, then one
	 * text per language from index 6, exactly as queryWords reads it.
	 */
	private static final String WORD_SELECT = "SELECT w.id, w.word, w.type, w.level_id, w.subject_id, w.is_default"
			+ languageColumns("w.") + " FROM words w";
	/**
	 * Inner join: only words that already have a repetitions row, that is, words already met.
	 */
	private static final String LEARNT_JOIN = " JOIN repetitions r ON r.word_id = w.id";
	/**
	 * Left join: every word stays, and the r columns are NULL for a word that has no repetitions
	 * row.
	 */
	private static final String ANY_JOIN = " LEFT JOIN repetitions r ON r.word_id = w.id";

	private final SQLiteDatabase db;
	/**
	 * "" matches no listed language, so no language filter is applied until a listed language is
	 * set.
	 */
	private String currentLanguage = "";

	DBSelect(SQLiteDatabase db) {
		this.db = db;
	}

	private static String languageColumns(String prefix) {
		StringBuilder columns = new StringBuilder();
		for(String language : Configuration.LANGUAGES)
			columns.append(", ").append(prefix).append(language);
		return columns.toString();
	}

	/** Word queries then take only words translated into this language ("" = no language chosen: all words). */
	public void setCurrentLanguage(String language) {
		currentLanguage = language;
	}

	private String languageFilter() {
		// The language becomes a column name, which a ? cannot stand for, so it is appended only
		// when it equals one of Configuration.LANGUAGES; any other value drops the filter.
		return Arrays.asList(Configuration.LANGUAGES).contains(currentLanguage) ? " AND w." + currentLanguage + " IS NOT NULL" : "";
	}

	/**
	 * rawQuery binds only strings, so ints and strings alike go through String.valueOf.
	 */
	private static String[] args(Object... values) {
		String[] result = new String[values.length];
		for(int i = 0; i < values.length; i++)
			result[i] = String.valueOf(values[i]);
		return result;
	}

	/**
	 * Language i is read from column firstColumn + i. NULL columns are skipped, so the map holds
	 * only the languages that have a text, and getters return null for the rest.
	 */
	private static HashMap<String, String> readTexts(Cursor cursor, int firstColumn) {
		HashMap<String, String> texts = new HashMap<String, String>();
		for(int i = 0; i < Configuration.LANGUAGES.length; i++) {
			if(!cursor.isNull(firstColumn + i))
				texts.put(Configuration.LANGUAGES[i], cursor.getString(firstColumn + i));
		}
		return texts;
	}

	/** " AND column [NOT] IN (?, ...)", adding the values to args. */
	private static String in(String column, boolean not, Collection<?> values, List<String> args) {
		// Example: column "w.level_id" with values {2, 5} gives " AND w.level_id IN (?, ?)" and
		// adds "2" and "5" to args. An empty collection gives "IN ()", which SQLite accepts: IN
		// then matches no row and NOT IN matches every row.
		StringBuilder sql = new StringBuilder(" AND ").append(column).append(not ? " NOT IN (" : " IN (");
		int i = 0;
		for(Object value : values) {
			sql.append(i++ == 0 ? "?" : ", ?");
			args.add(String.valueOf(value));
		}
		return sql.append(")").toString();
	}

	private List<Word> queryWords(String sql, List<String> args) {
		List<Word> words = new ArrayList<Word>();
		Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
		try {
			while(cursor.moveToNext()) {
				// The is_default integer becomes a boolean, and the language texts start at column
				// 6.
				words.add(new Word(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4),
						cursor.getInt(5) != 0, readTexts(cursor, 6)));
			}
		} finally {
			// Closing in finally releases the cursor even when building a Word throws.
			cursor.close();
		}
		return words;
	}

	private int count(String sql, String... args) {
		// longForQuery returns the first column of the first row as a long, and it throws
		// SQLiteDoneException when the query returns no row.
		return (int) DatabaseUtils.longForQuery(db, sql, args);
	}

	/**
	 * Only dates that have at least one row get a key, so callers must read a missing date as 0.
	 */
	private Map<String, Integer> countsPerDate(String sql, String from, String to) {
		Map<String, Integer> result = new HashMap<String, Integer>();
		Cursor cursor = db.rawQuery(sql, args(from, to));
		try {
			while(cursor.moveToNext())
				result.put(cursor.getString(0), cursor.getInt(1));
		} finally {
			cursor.close();
		}
		return result;
	}

	// settings and users

	public int getLastUserID() {
		// Reads the value through count. The settings table must hold a row, or longForQuery
		// throws.
		return count("SELECT last_user_id FROM settings");
	}

	public void setLastUserID(int userID) {
		ContentValues values = new ContentValues();
		values.put("last_user_id", userID);
		// A null where clause updates every row of settings.
		db.update("settings", values, null, null);
	}

	private String getUserString(int userID, String column) {
		Cursor cursor = db.rawQuery("SELECT " + column + " FROM users WHERE id = ?", args(userID));
		try {
			// Null both when no user has this id and when the column is NULL.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	private int getUserInt(int userID, String column) {
		String value = getUserString(userID, column);
		// A missing user or a NULL column gives 0. Text that is not a number throws
		// NumberFormatException.
		return value != null ? Integer.parseInt(value) : 0;
	}

	private void setUser(int userID, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		db.update("users", values, "id = ?", args(userID));
	}

	private void setUser(int userID, String column, int value) {
		setUser(userID, column, String.valueOf(value));
	}

	/** Null while no language was chosen. */
	public String getLanguage(int userID) {
		return getUserString(userID, "language");
	}

	public void setLanguage(int userID, String language) {
		setUser(userID, "language", language);
	}

	public boolean isMusicEnabled(int userID) {
		return getUserInt(userID, "music") != 0;
	}

	public void setMusicEnabled(int userID, boolean enabled) {
		setUser(userID, "music", enabled ? 1 : 0);
	}

	public boolean isSoundEnabled(int userID) {
		return getUserInt(userID, "sound") != 0;
	}

	public void setSoundEnabled(int userID, boolean enabled) {
		setUser(userID, "sound", enabled ? 1 : 0);
	}

	public boolean isVibrationEnabled(int userID) {
		return getUserInt(userID, "vibration") != 0;
	}

	public void setVibrationEnabled(int userID, boolean enabled) {
		setUser(userID, "vibration", enabled ? 1 : 0);
	}

	public boolean isHelpEnabled(int userID) {
		return getUserInt(userID, "help") != 0;
	}

	public void setHelpEnabled(int userID, boolean enabled) {
		setUser(userID, "help", enabled ? 1 : 0);
	}

	public boolean isAutoShareEnabled(int userID) {
		return getUserInt(userID, "auto_share") != 0;
	}

	public void setAutoShareEnabled(int userID, boolean enabled) {
		setUser(userID, "auto_share", enabled ? 1 : 0);
	}

	public boolean isAutoShareNotified(int userID) {
		return getUserInt(userID, "auto_share_notified") != 0;
	}

	public void setAutoShareNotified(int userID) {
		setUser(userID, "auto_share_notified", 1);
	}

	public String getLastAutoShareDate(int userID) {
		return getUserString(userID, "last_auto_share_date");
	}

	public void setLastAutoShareDate(int userID, String date) {
		setUser(userID, "last_auto_share_date", date);
	}

	public int getWordsPerDay(int userID) {
		return getUserInt(userID, "words_per_day");
	}

	public void setWordsPerDay(int userID, int words) {
		setUser(userID, "words_per_day", words);
	}

	public User.UserAccess getUserAccess(int userID) {
		String access = getUserString(userID, "access");
		// A NULL or missing value means FREE. A stored name that is not in the enum makes valueOf
		// throw IllegalArgumentException.
		return access != null ? User.UserAccess.valueOf(access) : User.UserAccess.FREE;
	}

	public void setUserAccess(int userID, User.UserAccess access) {
		setUser(userID, "access", access.name());
	}

	public String getLastRepetitionDate(int userID) {
		return getUserString(userID, "last_repetition_date");
	}

	public void setLastRepetitionDate(int userID, String dateTime) {
		setUser(userID, "last_repetition_date", dateTime);
	}

	public int getTodayRepetitionsCount(int userID) {
		return getUserInt(userID, "today_repetitions");
	}

	public void setTodayRepetitionsCount(int userID, int count) {
		setUser(userID, "today_repetitions", count);
	}

	public boolean isLearnWordDeleteDialogHidden(int userID) {
		return getUserInt(userID, "delete_dialog_hidden") != 0;
	}

	public void setLearnWordDeleteDialogHidden(int userID, boolean hidden) {
		setUser(userID, "delete_dialog_hidden", hidden ? 1 : 0);
	}

	public String getLastLearnAdDate(int userID) {
		return getUserString(userID, "last_learn_ad_date");
	}

	public void setLastLearnAdDate(int userID, String date) {
		setUser(userID, "last_learn_ad_date", date);
	}

	public String getLastGamesAdDate(int userID) {
		return getUserString(userID, "last_games_ad_date");
	}

	public void setLastGamesAdDate(int userID, String date) {
		setUser(userID, "last_games_ad_date", date);
	}

	public int getTutorialShows(String tag, int userID) {
		Cursor cursor = db.rawQuery("SELECT shows FROM tutorial_shows WHERE user_id = ? AND tag = ?", args(userID, tag));
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	public void incTutorialShows(String tag, int userID) {
		// The insert seeds the pair with 0 shows before the increment, so the first call leaves
		// the count at 1 instead of updating nothing.
		db.execSQL("INSERT OR IGNORE INTO tutorial_shows (user_id, tag, shows) VALUES (?, ?, 0)", args(userID, tag));
		db.execSQL("UPDATE tutorial_shows SET shows = shows + 1 WHERE user_id = ? AND tag = ?", args(userID, tag));
	}

	// levels, subjects, interface texts

	public Map<Integer, Level> getLevels() {
		Map<Integer, Level> levels = new LinkedHashMap<Integer, Level>();
		// Column 0 is the id, 1 is the selected flag and the texts start at 2. Ordering by id with
		// a LinkedHashMap keeps that order when the map is iterated.
		Cursor cursor = db.rawQuery("SELECT id, selected" + LANGUAGE_COLUMNS + " FROM levels ORDER BY id", null);
		try {
			while(cursor.moveToNext())
				levels.put(cursor.getInt(0), new Level(cursor.getInt(0), readTexts(cursor, 2), cursor.getInt(1) != 0));
		} finally {
			cursor.close();
		}
		return levels;
	}

	/** With word and learnt-word counts per level, of words in the current language. */
	public Map<Integer, Subject> getSubjects() {
		Map<Integer, Map<Integer, Integer>> words = new HashMap<Integer, Map<Integer, Integer>>();
		Map<Integer, Map<Integer, Integer>> learnt = new HashMap<Integer, Map<Integer, Integer>>();
		// COUNT(*) counts every word row in the group, while COUNT(r.learnt_date) counts only rows
		// whose learnt date is not NULL. "WHERE 1" gives the filter's leading " AND" something to
		// attach to.
		Cursor cursor = db.rawQuery("SELECT w.subject_id, w.level_id, COUNT(*), COUNT(r.learnt_date) FROM words w" + ANY_JOIN
				+ " WHERE 1" + languageFilter() + " GROUP BY w.subject_id, w.level_id", null);
		try {
			while(cursor.moveToNext()) {
				int subjectID = cursor.getInt(0);
				if(!words.containsKey(subjectID)) {
					words.put(subjectID, new HashMap<Integer, Integer>());
					learnt.put(subjectID, new HashMap<Integer, Integer>());
				}
				// Example: a row (subject 3, level 1, 10, 4) gives words {3: {1: 10}} and learnt
				// {3: {1: 4}}.
				words.get(subjectID).put(cursor.getInt(1), cursor.getInt(2));
				learnt.get(subjectID).put(cursor.getInt(1), cursor.getInt(3));
			}
		} finally {
			cursor.close();
		}

		Map<Integer, Subject> subjects = new LinkedHashMap<Integer, Subject>();
		cursor = db.rawQuery("SELECT id, selected" + LANGUAGE_COLUMNS + " FROM subjects ORDER BY id", null);
		try {
			while(cursor.moveToNext()) {
				int subjectID = cursor.getInt(0);
				// A subject with no words in the current language gets empty maps, so its Subject
				// reports 0 for every level.
				Map<Integer, Integer> subjectWords = words.containsKey(subjectID) ? words.get(subjectID) : new HashMap<Integer, Integer>();
				Map<Integer, Integer> subjectLearnt = learnt.containsKey(subjectID) ? learnt.get(subjectID) : new HashMap<Integer, Integer>();
				subjects.put(subjectID, new Subject(subjectID, readTexts(cursor, 2), cursor.getInt(1) != 0, subjectWords, subjectLearnt));
			}
		} finally {
			cursor.close();
		}
		return subjects;
	}

	/** Keeps a level's (table "levels") or subject's (table "subjects") selection in the sets menu. */
	public void setSelected(String table, int id, boolean selected) {
		ContentValues values = new ContentValues();
		values.put("selected", selected ? 1 : 0);
		// The table name goes into the statement as given, and only the id is bound.
		db.update(table, values, "id = ?", args(id));
	}

	public Map<String, Translation> getTranslations() {
		Map<String, Translation> translations = new HashMap<String, Translation>();
		Cursor cursor = db.rawQuery("SELECT tag" + LANGUAGE_COLUMNS + " FROM translations", null);
		try {
			while(cursor.moveToNext())
				translations.put(cursor.getString(0), new Translation(readTexts(cursor, 1)));
		} finally {
			cursor.close();
		}
		return translations;
	}

	/** Null for an unknown tag. */
	public Translation getTranslation(String tag) {
		Cursor cursor = db.rawQuery("SELECT tag" + LANGUAGE_COLUMNS + " FROM translations WHERE tag = ?", args(tag));
		try {
			return cursor.moveToFirst() ? new Translation(readTexts(cursor, 1)) : null;
		} finally {
			cursor.close();
		}
	}

	// words to learn and learnt words

	/** Words met (answered wrong) but not learnt, in the given levels and subjects, earliest due first. */
	public List<Word> getNotLearntOldWords(Set<Integer> levelIDs, Set<Integer> subjectIDs, int limit) {
		List<String> args = new ArrayList<String>();
		// The level values, then the subject values, then the limit are added to args, which is
		// the order their ? appear in the statement.
		String sql = WORD_SELECT + LEARNT_JOIN + " WHERE r.learnt_date IS NULL" + in("w.level_id", false, levelIDs, args)
				+ in("w.subject_id", false, subjectIDs, args) + languageFilter() + " ORDER BY r.next_date LIMIT ?";
		args.add(String.valueOf(limit));
		return queryWords(sql, args);
	}

	/** Words never met, in the given levels and subjects, default words first. */
	public List<Word> getNotLearntNewWords(Set<Integer> levelIDs, Set<Integer> subjectIDs, int limit) {
		List<String> args = new ArrayList<String>();
		// On the left join, a NULL r.word_id means the word has no repetitions row.
		String sql = WORD_SELECT + ANY_JOIN + " WHERE r.word_id IS NULL" + in("w.level_id", false, levelIDs, args)
				+ in("w.subject_id", false, subjectIDs, args) + languageFilter() + " ORDER BY w.is_default DESC, w.id LIMIT ?";
		args.add(String.valueOf(limit));
		return queryWords(sql, args);
	}

	public List<Word> getLearntWordsFromDay(String date) {
		List<String> args = new ArrayList<String>(Arrays.asList(date));
		return queryWords(WORD_SELECT + LEARNT_JOIN + " WHERE r.learnt_date = ? ORDER BY w.id", args);
	}

	public int getLearntWordsCountFromDay(String date) {
		return count("SELECT COUNT(*) FROM repetitions WHERE learnt_date = ?", date);
	}

	public int getAllLearntWordsCount() {
		return count("SELECT COUNT(*) FROM words w" + LEARNT_JOIN + " WHERE r.learnt_date IS NOT NULL" + languageFilter());
	}

	public int getAllWordsCount() {
		return count("SELECT COUNT(*) FROM words w WHERE 1" + languageFilter());
	}

	/** Latest learn date before date, or null. */
	public String getPreviousLearnDate(String date) {
		// MAX over no rows still returns one row holding NULL, so stringForQuery returns null here
		// instead of throwing.
		return DatabaseUtils.stringForQuery(db, "SELECT MAX(learnt_date) FROM repetitions WHERE learnt_date < ?", args(date));
	}

	/** Earliest learn date after date, or null. */
	public String getNextLearnDate(String date) {
		return DatabaseUtils.stringForQuery(db, "SELECT MIN(learnt_date) FROM repetitions WHERE learnt_date > ?", args(date));
	}

	/** Date to words learnt that day, dates from..to inclusive. */
	public Map<String, Integer> getLearntWordsBetweenDates(String from, String to) {
		// BETWEEN includes both ends. The dates are compared as text.
		return countsPerDate("SELECT learnt_date, COUNT(*) FROM repetitions WHERE learnt_date BETWEEN ? AND ? GROUP BY learnt_date", from, to);
	}

	/** Date to revisions made that day, dates from..to inclusive. */
	public Map<String, Integer> getRepetitionsMadeBetweenDatesFromHistory(String from, String to) {
		return countsPerDate("SELECT date, COUNT(*) FROM repetitions_history WHERE date BETWEEN ? AND ? GROUP BY date", from, to);
	}

	// repetitions

	/** Null when the word was never met. */
	public Repetition getRepetition(int wordID) {
		Cursor cursor = db.rawQuery("SELECT factor, next_date, repetitions, mistakes, learnt_date FROM repetitions WHERE word_id = ?", args(wordID));
		try {
			// A NULL learnt_date stays null, which Repetition reads as met but not learnt.
			return cursor.moveToFirst() ? new Repetition(wordID, cursor.getFloat(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
					cursor.isNull(4) ? null : cursor.getString(4)) : null;
		} finally {
			cursor.close();
		}
	}

	/** Replaces the word's repetition (shown again if it was deleted). learntDate null = met, not learnt. */
	public void insertRepetition(int wordID, float factor, String nextDate, int repetitions, int mistakes, String learntDate) {
		ContentValues values = new ContentValues();
		values.put("word_id", wordID);
		values.put("factor", factor);
		values.put("next_date", nextDate);
		values.put("repetitions", repetitions);
		values.put("mistakes", mistakes);
		values.put("learnt_date", learntDate);
		// replaceOrThrow throws SQLException on failure instead of returning -1. A null learntDate
		// is stored as NULL.
		db.replaceOrThrow("repetitions", null, values);
	}

	/** A hidden (deleted) word is no longer revised. */
	public void setRepetitionHidden(int wordID, boolean hidden) {
		ContentValues values = new ContentValues();
		values.put("hidden", hidden ? 1 : 0);
		// Updates nothing for a word that has no repetitions row.
		db.update("repetitions", values, "word_id = ?", args(wordID));
	}

	/** Records one revision of the word made on date. */
	public void insertRepetitionHistory(int wordID, String date) {
		ContentValues values = new ContentValues();
		values.put("word_id", wordID);
		values.put("date", date);
		// Every call adds a row, so two revisions of one word on the same day count twice.
		// insertOrThrow throws on failure.
		db.insertOrThrow("repetitions_history", null, values);
	}

	// wrong answers for questions: learnt words only, or any word when anyWord is set

	private List<Word> getOtherWords(String condition, List<String> args, Set<String> exclude, boolean anyWord, int limit) {
		// The condition's own args must already be in the list, since its ? come before those of
		// the exclude list and of the limit.
		String sql = WORD_SELECT + ANY_JOIN + " WHERE " + condition + in("w.word", true, exclude, args)
				+ (anyWord ? "" : " AND r.learnt_date IS NOT NULL") + languageFilter() + " ORDER BY RANDOM() LIMIT ?";
		args.add(String.valueOf(limit));
		return queryWords(sql, args);
	}

	/** Random words of the type whose text is not in exclude. */
	public List<Word> getWordsOfType(int limit, String type, Set<String> exclude, boolean anyWord) {
		return getOtherWords("w.type = ?", new ArrayList<String>(Arrays.asList(type)), exclude, anyWord, limit);
	}

	/** Random other words of the word's subject and type whose text is not in exclude. */
	public List<Word> getSimilarWords(int limit, Word word, Set<String> exclude, boolean anyWord) {
		return getOtherWords("w.subject_id = ? AND w.type = ? AND w.id <> ?",
				new ArrayList<String>(Arrays.asList(args(word.getSubjectID(), word.getType(), word.getWordID()))), exclude, anyWord, limit);
	}

	/** Random words whose text is not in exclude. */
	public List<Word> getRandomWords(int count, Set<String> exclude, boolean anyWord) {
		// "1" is an always-true condition, so only the exclusion, the learnt test and the language
		// filter apply.
		return getOtherWords("1", new ArrayList<String>(), exclude, anyWord, count);
	}
}
