/*
 * Holds one LastWordsIDs per MainActivity, a bounded list of recently asked words whose methods
 * are all synchronized on the list object.
 */
package com.mobile.bizo.fiszki;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * What the learning games share: the IDs of the words asked last, so a word does not come back
 * at once in the next game either. It is kept over a restore through MainActivity's save.
 */
public class LearningCommonObjects {

	/** The IDs of the last asked words, oldest first, at most MAX_SIZE of them. */
	public static class LastWordsIDs {
		public static final int MAX_SIZE = 10;

		private final LinkedList<Integer> ids = new LinkedList<Integer>();

		public synchronized void add(int wordID) {
			// Re-adding an ID moves it to the newest end instead of duplicating it; with 10 IDs
			// held, adding a new 11th drops the oldest.
			ids.remove(Integer.valueOf(wordID));
			ids.addLast(wordID);
			while(ids.size() > MAX_SIZE) {
				ids.removeFirst();
			}
		}

		public synchronized Set<Integer> getIDs() {
			// Returns a copy, so callers cannot change the list, and lookups are constant-time.
			return new HashSet<Integer>(ids);
		}

		public synchronized void clear() {
			ids.clear();
		}

		public synchronized void load(List<Integer> savedIDs) {
			ids.clear();
			for(Integer id : savedIDs) {
				// Goes through add, so duplicates collapse and only the last MAX_SIZE IDs survive.
				add(id);
			}
		}

		public synchronized List<Integer> save() {
			return new ArrayList<Integer>(ids);
		}
	}

	private final LastWordsIDs lastWordsIDs = new LastWordsIDs();

	public LearningCommonObjects(MainActivity mainActivity) {
	}

	public LastWordsIDs getLastWordsIDs() {
		return lastWordsIDs;
	}
}
