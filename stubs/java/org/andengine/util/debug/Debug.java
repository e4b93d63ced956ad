// Stand-in for AndEngine's Debug: logs to logcat.
package org.andengine.util.debug;

import android.util.Log;

public class Debug {
	/**
	 * Always logs; AndEngine's Debug first checks its debug level.
	 */
	public static void e(final Throwable pThrowable) {
		Log.e("AndEngine", "Error", pThrowable);
	}
}
