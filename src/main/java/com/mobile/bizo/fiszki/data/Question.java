/*
 * A serializable quiz question built from a word, the language to show it in, wrong answers and
 * the word's repetition. The question text is the word's translation in that language, and the
 * word itself is the correct answer. The answer order is fixed once in the constructor, so both
 * answer getters give matching positions for the object's whole life, including after
 * serialization.
 */
package com.mobile.bizo.fiszki.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Asks for a word by its translation; the answers are the word and the wrong words, shuffled once. */
public class Question implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Word questionWord;
	private final String question;
	private final Repetition repetition;
	private final ArrayList<Word> shuffledAnswersWords;

	public Question(Word questionWord, String language, List<Word> wrongAnswers, Repetition repetition) {
		this.questionWord = questionWord;
		// Null when the word has no text in this language.
		this.question = questionWord.getLocalizedWord(language);
		this.repetition = repetition;
		// The list is copied, so the caller's wrong answers list is left unchanged.
		shuffledAnswersWords = new ArrayList<Word>(wrongAnswers);
		shuffledAnswersWords.add(questionWord);
		// Shuffled only here, so repeated calls return the same order.
		Collections.shuffle(shuffledAnswersWords);
	}

	public Word getQuestionWord() {
		return questionWord;
	}

	public String getQuestion() {
		return question;
	}

	public String getCorrectAnswer() {
		return questionWord.getWord();
	}

	/** Null when the word had no repetition. */
	public Repetition getRepetition() {
		return repetition;
	}

	public List<String> getShuffledAnswers() {
		List<String> result = new ArrayList<String>();
		for(Word word : shuffledAnswersWords)
			result.add(word.getWord());
		return result;
	}

	/** A copy the caller may change. */
	public List<Word> getShuffledAnswersWords() {
		return new ArrayList<Word>(shuffledAnswersWords);
	}
}
