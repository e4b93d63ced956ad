/*
 * Holds a subject's names, selection flag and per-level word counts as built by
 * DBSelect.getSubjects. Missing levels count as 0. The fields are not final so that set() can
 * refresh an object in place, and onWordLearnt changes only the in-memory learnt count, not the
 * database.
 */
package com.mobile.bizo.fiszki.data;

import java.util.Map;

/** A word bank with its word and learnt-word counts per level. */
public class Subject {
	private int subjectID;
	private Map<String, String> names;
	private boolean selected;
	private Map<Integer, Integer> wordsPerLevelCount;
	private Map<Integer, Integer> learntWordsPerLevelCount;

	public Subject(int subjectID, Map<String, String> names, boolean selected, Map<Integer, Integer> wordsPerLevelCount,
			Map<Integer, Integer> learntWordsPerLevelCount) {
		this.subjectID = subjectID;
		this.names = names;
		this.selected = selected;
		this.wordsPerLevelCount = wordsPerLevelCount;
		this.learntWordsPerLevelCount = learntWordsPerLevelCount;
	}

	/** Takes over every field of other, so holders of this object see the new data. */
	public void set(Subject other) {
		subjectID = other.subjectID;
		// Maps are taken by reference, so afterwards this object and other share them, and
		// onWordLearnt on either changes both.
		names = other.names;
		selected = other.selected;
		wordsPerLevelCount = other.wordsPerLevelCount;
		learntWordsPerLevelCount = other.learntWordsPerLevelCount;
	}

	public int getSubjectID() {
		return subjectID;
	}

	public String getLocalizedName(String language) {
		return names.get(language);
	}

	public boolean isSelected() {
		return selected;
	}

	public int getWordsCount(int levelID) {
		Integer count = wordsPerLevelCount.get(levelID);
		// A level absent from the map, such as one with no words in the current language, counts
		// as 0.
		return count != null ? count : 0;
	}

	public int getLearntWordsCount(int levelID) {
		Integer count = learntWordsPerLevelCount.get(levelID);
		return count != null ? count : 0;
	}

	/** Level ID to learnt words, with an entry for every level that has words. */
	public Map<Integer, Integer> getLearntWordsPerLevelCount() {
		return learntWordsPerLevelCount;
	}

	public void onWordLearnt(int levelID) {
		// Example: level 2 at 4 learnt becomes 5; a level with no entry becomes 1.
		learntWordsPerLevelCount.put(levelID, getLearntWordsCount(levelID) + 1);
	}
}
