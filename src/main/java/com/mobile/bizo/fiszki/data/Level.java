/*
 * An immutable level read by DBSelect.getLevels, with its name per language; getLocalizedName
 * returns null for a language that has no text.
 */
package com.mobile.bizo.fiszki.data;

import java.util.Map;

public class Level {
	private final int levelID;
	private final Map<String, String> names;
	private final boolean selected;

	public Level(int levelID, Map<String, String> names, boolean selected) {
		this.levelID = levelID;
		this.names = names;
		this.selected = selected;
	}

	public int getLevelID() {
		return levelID;
	}

	public String getLocalizedName(String language) {
		return names.get(language);
	}

	public boolean isSelected() {
		return selected;
	}
}
