/*
 * Checks that the application object is FiszkiApp and that starting it writes a FiszkiApp onCreate
 * entry into the loggerPreferences store.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts through the manifest's FiszkiApp, whose logger records the start in its preferences. */
@RunWith(RobolectricTestRunner.class)
public class FiszkiAppTest {

	@Test
	public void startUpIsLogged() {
		FiszkiApp app = (FiszkiApp) RuntimeEnvironment.getApplication();
		// All stored values are joined into one string, so the check does not depend on the
		// entry's key.
		String log = app.getSharedPreferences("loggerPreferences", Context.MODE_PRIVATE).getAll().values().toString();
		assertTrue(log, log.contains("FiszkiApp onCreate"));
	}
}
