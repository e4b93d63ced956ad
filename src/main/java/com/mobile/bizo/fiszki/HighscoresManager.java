/*
 * Static helpers over one private preferences file. Each value's key joins the user ID and the tag
 * with an underscore, such as 3_BOMBER or 3_ALL, so every local user has separate scores.
 */
package com.mobile.bizo.fiszki;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Best score of each game and the total of all points credited (GameTag.ALL), kept per user in
 * the app's preferences.
 */
public class HighscoresManager {
	private static final String PREFERENCES_NAME = "highscores";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static String getKey(int userID, GameActivity.GameTag tag) {
		return userID + "_" + tag.toString();
	}

	private static int getUserID(Context context) {
		// The context must be the MainActivity; any other Context fails the cast with a
		// ClassCastException.
		return ((MainActivity) context).getCurrentUserID();
	}

	/** The best score of the game, or for ALL the user's total points. */
	public static int getHighestScore(Context context, GameActivity.GameTag tag) {
		return getPreferences(context).getInt(getKey(getUserID(context), tag), 0);
	}

	/**
	 * Credits a finished round: adds the score to the total and keeps it as the game's best when
	 * higher. Returns whether it is a new best score.
	 */
	public static boolean addScore(Context context, GameActivity.GameTag tag, int score) {
		SharedPreferences preferences = getPreferences(context);
		int userID = getUserID(context);
		int best = preferences.getInt(getKey(userID, tag), 0);
		int total = preferences.getInt(getKey(userID, GameActivity.GameTag.ALL), 0);
		SharedPreferences.Editor editor = preferences.edit();
		// A negative score adds nothing: a total of 500 stays 500 after a score of -20 and becomes
		// 620 after a score of 120.
		editor.putInt(getKey(userID, GameActivity.GameTag.ALL), total + Math.max(0, score));
		// Equalling the best is not a new best.
		if(score > best) {
			editor.putInt(getKey(userID, tag), score);
		}
		// commit writes synchronously, so the values are stored before the result is returned.
		editor.commit();
		return score > best;
	}
}
