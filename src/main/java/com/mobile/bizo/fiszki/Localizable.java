/*
 * Implemented by anything that must rewrite its texts when the interface language changes.
 */
package com.mobile.bizo.fiszki;

/**
 * Something showing texts in the interface language; oldLanguage is null on the first call.
 */
public interface Localizable {
	public void onLanguageChanged(String oldLanguage, String newLanguage);
}
