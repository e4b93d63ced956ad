// Stand-in for the maker's LoggerSP: a bounded log kept in SharedPreferences (entries "log_<n>",
// n cycling below maxEntries, each "<time millis> <message>"; "next" is the slot written next).
package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;

public class LoggerSP {
	private final SharedPreferences preferences;
	private final int maxEntries;

	public LoggerSP(Context context, String preferencesName, int maxEntries) {
		this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		this.maxEntries = maxEntries;
	}

	public synchronized void log(String message) {
		int next = preferences.getInt("next", 0);
		preferences.edit().putString("log_" + next, System.currentTimeMillis() + " " + message)
				.putInt("next", (next + 1) % maxEntries).apply();
	}
}
