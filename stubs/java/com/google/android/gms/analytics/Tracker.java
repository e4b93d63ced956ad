// Stand-in for Google Analytics v4's Tracker: accepts hits and only logs them (tag GAv4), as the library's verbose log does.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	Tracker() {
	}

	public void send(Map<String, String> params) {
		Log.v("GAv4", "Hit: " + params);
	}

	/**
	 * Ignored here, unlike the library's activity tracking and exception reporting.
	 */
	public void enableAutoActivityTracking(boolean enabled) {
	}

	public void enableExceptionReporting(boolean enabled) {
	}
}
