/*
 * Thin static wrappers that pass a tag and a message straight to Android's Log at error, warning,
 * info or debug level.
 */
package com.mobile.bizo.fiszki;

import android.util.Log;

public class Logger {
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
