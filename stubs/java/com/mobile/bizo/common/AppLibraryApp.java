// Stand-in for the maker's Application base: ACRA set-up helpers over the real ACRA 4.9.2 and the
// privacy-policy url hook the consent dialog shows.
package com.mobile.bizo.common;

import android.app.Application;

import org.acra.ACRA;
import org.acra.config.ConfigurationBuilder;

public abstract class AppLibraryApp extends Application {

	public abstract String getPrivacyPolicyUrl();

	protected boolean isACRAEenabled() {
		return false;
	}

	protected void initACRA() {
		if (isACRAEenabled()) {
			ACRA.init(this, configureACRA());
		}
	}

	protected ConfigurationBuilder configureACRA() {
		return new ConfigurationBuilder(this);
	}

	protected ConfigurationBuilder configureACRAlyzer(String formUri, String login, String password) {
		return new ConfigurationBuilder(this).setFormUri(formUri).setFormUriBasicAuthLogin(login)
				.setFormUriBasicAuthPassword(password);
	}

	/** Reports go to a collector on this machine. */
	protected String getACRAlyzerFormUri(String formId) {
		return "http://localhost:5984/acra-" + formId + "/_design/acra-storage/_update/report";
	}
}
