/*
 * An immutable row of the words table, built by DBSelect.queryWords with its text, type, level,
 * subject, default flag and per-language translations. The translations map holds only languages
 * whose text is not NULL, so getLocalizedWord returns null for the others. The map field is a
 * HashMap, which is Serializable, so a Word can be serialized inside a Question along with its
 * texts.
 */
package com.mobile.bizo.fiszki.data;

import java.io.Serializable;
import java.util.HashMap;

/** A Spanish word with its translations in the interface languages. */
public class Word implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int wordID;
	private final String word;
	private final String type;
	private final int levelID;
	private final int subjectID;
	private final boolean isDefault;
	/**
	 * Language code to translation, filled by DBSelect.readTexts.
	 */
	private final HashMap<String, String> translations;

	public Word(int wordID, String word, String type, int levelID, int subjectID, boolean isDefault, HashMap<String, String> translations) {
		this.wordID = wordID;
		this.word = word;
		this.type = type;
		this.levelID = levelID;
		this.subjectID = subjectID;
		this.isDefault = isDefault;
		this.translations = translations;
	}

	public int getWordID() {
		return wordID;
	}

	public String getWord() {
		return word;
	}

	/** Word class, e.g. "noun", "verb", "adjective". */
	public String getType() {
		return type;
	}

	public int getLevelID() {
		return levelID;
	}

	public int getSubjectID() {
		return subjectID;
	}

	/** Default words are offered first to a new learner. */
	public boolean isDefault() {
		return isDefault;
	}

	public String getLocalizedWord(String language) {
		return translations.get(language);
	}
}
