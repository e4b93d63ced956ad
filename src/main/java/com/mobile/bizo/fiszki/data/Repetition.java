/*
 * An immutable snapshot of a word's repetitions row, built by DBSelect.getRepetition from its
 * factor, next date, counts and learnt date. It is Serializable so it can be carried inside a
 * Question.
 */
package com.mobile.bizo.fiszki.data;

import java.io.Serializable;

/** A word's revision schedule. A null learnt date means the word was met but not learnt yet. */
public class Repetition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int wordID;
	private final float factor;
	private final String nextDate;
	private final int repetitionsCount;
	private final int mistakesCount;
	private final String learntDate;

	public Repetition(int wordID, float factor, String nextDate, int repetitionsCount, int mistakesCount, String learntDate) {
		this.wordID = wordID;
		this.factor = factor;
		this.nextDate = nextDate;
		this.repetitionsCount = repetitionsCount;
		this.mistakesCount = mistakesCount;
		this.learntDate = learntDate;
	}

	public int getWordID() {
		return wordID;
	}

	/** Days from one revision to the next. */
	public float getFactor() {
		return factor;
	}

	/**
	 * Times the word was revised, as stored in the repetitions column.
	 */
	public int getRepetitionsCount() {
		return repetitionsCount;
	}

	/**
	 * Wrong answers recorded for the word.
	 */
	public int getMistakesCount() {
		return mistakesCount;
	}

	public String getLearntDate() {
		return learntDate;
	}
}
