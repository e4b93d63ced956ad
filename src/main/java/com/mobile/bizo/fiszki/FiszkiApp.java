/*
 * Sets up the process: multidex in attachBaseContext, then in onCreate an early load of AsyncTask
 * and a LoggerSP exposed through getLogger, along with the crash-report settings and the privacy
 * policy address.
 */
package com.mobile.bizo.fiszki;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.LoggerSP;

import org.acra.config.ConfigurationBuilder;

public class FiszkiApp extends AppLibraryApp
{
	/**
	 * Preferences name shared by the logger and the crash-report configuration, which lists it as
	 * additional shared preferences.
	 */
	protected static final String LOGGER_PREFERENCES_NAME = "loggerPreferences";

	private LoggerSP logger;

	public LoggerSP getLogger() {
		return logger;
	}

	private void asyncTaskNoClassDefFoundWorkaround() {
		// Loading the class here, on the main thread during start-up, runs its static
		// initialisation there before other code uses it; any failure is swallowed, so start-up
		// continues.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// ignored
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		asyncTaskNoClassDefFoundWorkaround();

		// Created after super.onCreate, so getLogger returns null before onCreate has run.
		logger = new LoggerSP(getApplicationContext(),
				LOGGER_PREFERENCES_NAME, 200);
		logger.log("FiszkiApp onCreate");
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		
		// MultiDex.install has to run here, before classes from secondary dex files are needed.
		MultiDex.install(this);
		
		if ("ES".equalsIgnoreCase("EN")) {
			initACRA();
			String installer = getPackageManager().getInstallerPackageName(
					getPackageName());
			if (installer == null) {
				installer = "unknown";
			}
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			preferences.edit().putString("InstallerPackageName", installer)
					.apply();
		}
	}

	@Override
	protected boolean isACRAEenabled() {
		return "ES".equalsIgnoreCase("EN");
	}

	@Override
	protected ConfigurationBuilder configureACRA() {
		return configureACRAlyzer(getACRAlyzerFormUri("ACRA_FORM_ID"),
				"REPORTER_LOGIN", "REPORTER_PASSWORD")
				.setAdditionalSharedPreferences(LOGGER_PREFERENCES_NAME);
	}

	@Override
	public String getPrivacyPolicyUrl() {
		return "http://apps.example/privacy-policy.html";
	}
}
