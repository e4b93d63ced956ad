/*
 * Adds the word-learning layer on top of the game lifecycle. createQuestion draws random words,
 * avoids the recently asked ones and adds distinct wrong answers, and updateRepetitionInDB
 * reschedules a word after each answer. Scoring helpers give per-level point ranges, a combo bonus
 * and level-up bonuses. launchExtraGame spins the games wheel, which either changes the score in
 * place or hands control to MainActivity for another game. reset and onGameFinished take down the
 * wheel and the level-up text, so neither survives into the next round.
 */
package com.mobile.bizo.fiszki;

import com.mobile.bizo.fiszki.data.DBSelect;
import com.mobile.bizo.fiszki.data.Question;
import com.mobile.bizo.fiszki.data.Repetition;
import com.mobile.bizo.fiszki.data.Word;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A game that asks words: questions from the learnt words (any words when too few are learnt),
 * answers recorded for revision, points per level with a combo bonus, levels, and the extra-game
 * bar whose filling spins the games wheel.
 */
public abstract class LearningGameActivity extends GameActivity {
	/**
	 * Candidates drawn per pass; the first one that fits and was not asked lately is chosen.
	 */
	private static final int QUESTION_WORDS_COUNT = 20;
	/**
	 * Target number of wrong answers; fewer come back when the database runs out.
	 */
	private static final int WRONG_ANSWERS_COUNT = 3;
	private static final int DEFAULT_MAX_QUESTION_LENGTH = 30;
	private static final float EXTRA_GAME_DELAY = 1f;
	/**
	 * Seconds in a day; the revision interval is this times the factor.
	 */
	private static final int DAY_SECONDS = 86400;

	protected int level;
	protected int score;
	protected AligningText scoreText;
	protected Question currentQuestion;
	/** Set when the extra-game bar fills; the game launches the extra game on its next correct answer. */
	protected boolean launchExtraGame;

	private int combo;
	/**
	 * Built ahead by preloadQuestion and handed out at most once by getQuestion.
	 */
	private Question preloadedQuestion;
	private boolean gamesWheelShown;
	private AligningLimitedText levelUpText;

	public LearningGameActivity(MainActivity mainActivity) {
		super(mainActivity);
	}

	public LearningCommonObjects getLearningCommonObjects() {
		return mainActivity.getLearningCommonObjects();
	}

	@Override
	public void reset() {
		combo = 0;
		// The wheel is taken down before super.reset clears the shared flags.
		if(gamesWheelShown) {
			hideGamesWheel();
		}
		if(levelUpText != null) {
			levelUpText.clearEntityModifiers();
			levelUpText.setVisible(false);
		}
		super.reset();
	}

	@Override
	public void onGameFinished() {
		if(gamesWheelShown) {
			hideGamesWheel();
		}
		super.onGameFinished();
	}

	protected void setScore() {
		scoreText.setText(String.valueOf(score));
	}

	// questions

	protected boolean isRecentQuestionsAvoidingEnabled() {
		return true;
	}

	protected boolean isWrongAnswersInQuestionNecessary() {
		return true;
	}

	/** The longest correct answer the game can show. */
	protected int getMaxQuestionLength() {
		return DEFAULT_MAX_QUESTION_LENGTH;
	}

	/** Builds the next question now, so the next getQuestion() returns it. */
	public void preloadQuestion() {
		// Preloading twice keeps the first question.
		if(preloadedQuestion == null) {
			preloadedQuestion = createQuestion();
		}
	}

	/** The next word to revise, or null when no word fits; a preloaded question on a word not learnt (preloaded before any was) is replaced. */
	public Question getQuestion() {
		Question question = preloadedQuestion;
		// The slot is emptied whichever way the question is chosen.
		preloadedQuestion = null;
		return question != null && question.getRepetition() != null && question.getRepetition().getLearntDate() != null ? question : createQuestion();
	}

	private Question createQuestion() {
		DBSelect select = mainActivity.getDBHelper().getDBSelect();
		// With avoiding off, an empty set makes every candidate count as new.
		Set<Integer> lastIDs = isRecentQuestionsAvoidingEnabled() ? getLearningCommonObjects().getLastWordsIDs().getIDs() : new HashSet<Integer>();
		Word word = null;
		// learnt words first; any word when none of them fits, but Revise (the menu) asks a recent learnt word again
		for(int i = 0; i < 2 && word == null; i++) {
			List<Word> words = new ArrayList<Word>();
			// Pass 0 draws with the last flag false and pass 1 with it true. Words longer than
			// getMaxQuestionLength are dropped before choosing.
			for(Word candidate : select.getRandomWords(QUESTION_WORDS_COUNT, Collections.<String>emptySet(), i == 1)) {
				if(candidate.getWord().length() <= getMaxQuestionLength()) {
					words.add(candidate);
				}
			}
			// canRetype is always true when avoiding is off; otherwise it holds only in pass 0 on
			// the menu screen. So the menu reuses its first recent candidate, while a game goes on
			// to pass 1.
			word = chooseQuestionWord(words, lastIDs, !isRecentQuestionsAvoidingEnabled() || i == 0 && mainActivity.getMenuActivity() == this);
		}
		if(word == null) {
			return null;
		}
		// Recorded as asked when the question is built, so a preloaded question already counts as
		// recent.
		getLearningCommonObjects().getLastWordsIDs().add(word.getWordID());
		List<Word> wrongAnswers = isWrongAnswersInQuestionNecessary() ? getWrongAnswers(word) : new ArrayList<Word>();
		return new Question(word, mainActivity.getCurrentLanguage(), wrongAnswers, select.getRepetition(word.getWordID()));
	}

	/** One similar word, one of the same type, the rest random; all texts differ. */
	private List<Word> getWrongAnswers(Word word) {
		List<Word> result = new ArrayList<Word>();
		Set<String> exclude = new HashSet<String>();
		// The correct word's text is excluded from the start, so no wrong answer can match it.
		exclude.add(word.getWord());
		addWrongAnswer(result, exclude, loadSimilarWord(word, exclude));
		addWrongAnswer(result, exclude, loadWordOfType(word.getType(), exclude));
		// Random words fill the rest: if a similar word and a word of the same type were both
		// found, one random word is requested.
		if(result.size() < WRONG_ANSWERS_COUNT) {
			List<Word> randomWords = loadRandomWords(WRONG_ANSWERS_COUNT - result.size(), exclude);
			for(Word randomWord : randomWords) {
				if(result.size() < WRONG_ANSWERS_COUNT) {
					addWrongAnswer(result, exclude, randomWord);
				}
			}
		}
		return result;
	}

	private void addWrongAnswer(List<Word> result, Set<String> exclude, Word word) {
		// Set.add returns false for a text already used, so this both removes duplicates and
		// records the new text.
		if(word != null && exclude.add(word.getWord())) {
			result.add(word);
		}
	}

	/**
	 * Picks the question word among the candidates: the first one not asked lately, else (when
	 * canRetype) the first one. Null when none fits.
	 */
	protected Word chooseQuestionWord(List<Word> words, Set<Integer> lastWordsIDs, boolean canRetype) {
		for(Word word : words) {
			if(!lastWordsIDs.contains(word.getWordID())) {
				return word;
			}
		}
		return canRetype && !words.isEmpty() ? words.get(0) : null;
	}

	/** A wrong answer of the given word type, learnt words first; null when there is none. */
	protected Word loadWordOfType(String type, Set<String> exclude) {
		DBSelect select = mainActivity.getDBHelper().getDBSelect();
		List<Word> words = select.getWordsOfType(1, type, exclude, false);
		if(words.isEmpty()) {
			words = select.getWordsOfType(1, type, exclude, true);
		}
		return words.isEmpty() ? null : words.get(0);
	}

	/** A wrong answer like the word (same subject and type); null when there is none. */
	protected Word loadSimilarWord(Word word, Set<String> exclude) {
		DBSelect select = mainActivity.getDBHelper().getDBSelect();
		List<Word> words = select.getSimilarWords(1, word, exclude, false);
		if(words.isEmpty()) {
			words = select.getSimilarWords(1, word, exclude, true);
		}
		return words.isEmpty() ? null : words.get(0);
	}

	/** Random wrong answers; fewer than count when the words run out. */
	protected List<Word> loadRandomWords(int count, Set<String> exclude) {
		DBSelect select = mainActivity.getDBHelper().getDBSelect();
		List<Word> words = new ArrayList<Word>(select.getRandomWords(count, exclude, false));
		if(words.size() < count) {
			// The second query also excludes the words just found, so the two batches do not
			// overlap: for a count of 3 with 1 found, it asks for 2 more.
			Set<String> moreExclude = new HashSet<String>(exclude);
			for(Word word : words) {
				moreExclude.add(word.getWord());
			}
			words.addAll(select.getRandomWords(count - words.size(), moreExclude, true));
		}
		return words;
	}

	// revision

	public void updateRepetitionInDB(Question question, boolean correct) {
		// A null question writes nothing.
		if(question != null) {
			updateRepetition(question.getQuestionWord().getWordID(), correct);
		}
	}

	/** A null repetition (a word never met) names no word, so nothing is written. */
	public void updateRepetitionInDB(Repetition repetition, boolean correct) {
		if(repetition != null) {
			updateRepetition(repetition.getWordID(), correct);
		}
	}

	/**
	 * A correct answer doubles the interval to the next revision (at least one day), a wrong one
	 * brings the word back tomorrow and counts a mistake. The learnt date stays. Every answer
	 * counts as one of today's revisions.
	 */
	private void updateRepetition(int wordID, boolean correct) {
		DBSelect select = mainActivity.getDBHelper().getDBSelect();
		Repetition repetition = select.getRepetition(wordID);
		// A word without a repetition row starts from factor 1, with no counts and no learnt date.
		float factor = repetition != null ? repetition.getFactor() : 1f;
		int repetitions = repetition != null ? repetition.getRepetitionsCount() : 0;
		int mistakes = repetition != null ? repetition.getMistakesCount() : 0;
		String learntDate = repetition != null ? repetition.getLearntDate() : null;
		if(correct) {
			// Math.max raises a factor below 1 to 1 before doubling, so a correct answer gives at
			// least 2 (two days), and 4 becomes 8.
			factor = Math.max(1f, factor) * 2f;
			repetitions++;
		} else {
			// Back to 1, so the next revision is in one day.
			factor = 1f;
			mistakes++;
		}
		Calendar nextDate = CalendarHelper.getCurrentDate();
		// The cast truncates: a factor of 2 gives 172800 seconds.
		nextDate.add(Calendar.SECOND, (int) (DAY_SECONDS * factor));
		select.insertRepetition(wordID, factor, CalendarHelper.dateAsString(nextDate), repetitions, mistakes, learntDate);
		select.insertRepetitionHistory(wordID, CalendarHelper.dateAsString(Calendar.getInstance()));
		mainActivity.updateLastRepetitionInfo();
		// The new count is MainActivity's current value plus one.
		select.setTodayRepetitionsCount(mainActivity.getCurrentUserID(), mainActivity.getTodayRepetitionsCount() + 1);
	}

	// points and levels

	/** Correct answers in a row give a bonus of a tenth of maxPoints per answer beyond the first. */
	protected int updateCombo(boolean correct, int points, int maxPoints) {
		if(!correct) {
			combo = 0;
			return 0;
		}
		combo++;
		// With maxPoints 120, the first correct answer adds 0, the second 12 and the third 24;
		// integer division rounds down.
		return (combo - 1) * maxPoints / 10;
	}

	protected void resetCombo() {
		combo = 0;
	}

	protected int getMaxPointsForLevel(int level) {
		// Level 1 gives 100 and level 3 gives 140.
		return 100 + 20 * (level - 1);
	}

	protected int getMinPointsForLevel(int level) {
		// A fifth of the maximum: 20 at level 1, 28 at level 3.
		return getMaxPointsForLevel(level) / 5;
	}

	/** Ten correct answers fill the level bar (max 100). */
	protected float getLevelProgressGain() {
		return 10f;
	}

	protected float getExtraGameProgressGain() {
		return 12f;
	}

	/** Negative: the extra-game bar drains. */
	protected float getExtraGameProgressLossPerSecond() {
		return -1f;
	}

	protected int getExtraGamePointsForLevel(int level) {
		// For example, level 4 gives 200.
		return 50 * level;
	}

	/** The bonus for reaching newLevel. */
	protected int getLevelUpPoints(int newLevel) {
		// Reaching level 2 gives 100 and reaching level 5 gives 400.
		return 100 * (newLevel - 1);
	}

	/** "Level N +points" in the middle of the screen for a moment. */
	protected void showLevelUpText(int points) {
		if(levelUpText == null) {
			// Created and attached on the first level-up only; later calls reuse it.
			levelUpText = new AligningLimitedText(400, 240, mainActivity.getFont(), 1f, " ", 60, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
			levelUpText.setMaxSize(700, 120);
			levelUpText.setColor(new Color(1f, 0.85f, 0.1f));
			gameScene.attachChild(levelUpText);
		}
		// Reads the level field, so the game must raise level before calling.
		levelUpText.setText(String.format(mainActivity.getString("level_up_text"), level, points));
		// Clearing the old modifiers and restoring alpha make a level-up during the fade replay
		// the whole animation.
		levelUpText.clearEntityModifiers();
		levelUpText.setAlpha(1f);
		levelUpText.setVisible(true);
		levelUpText.registerEntityModifier(new SequenceEntityModifier(new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierStarted(org.andengine.util.modifier.IModifier<org.andengine.entity.IEntity> modifier, org.andengine.entity.IEntity item) {
			}

			@Override
			public void onModifierFinished(org.andengine.util.modifier.IModifier<org.andengine.entity.IEntity> modifier, org.andengine.entity.IEntity item) {
				item.setVisible(false);
			}
		}, new AlphaModifier(1f, 1f, 1f), new AlphaModifier(0.5f, 1f, 0f)));
	}

	// extra game

	protected void launchExtraGameDelayed(final int pointsGain) {
		// The delay is in seconds of engine time, and the handler removes itself on the update
		// thread before launching.
		gameScene.registerUpdateHandler(new TimerHandler(EXTRA_GAME_DELAY, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler timerHandler) {
				mainActivity.runOnUpdateThread(new Runnable() {
					@Override
					public void run() {
						gameScene.unregisterUpdateHandler(timerHandler);
						launchExtraGame(pointsGain);
					}
				});
			}
		}));
	}

	/**
	 * Spins the games wheel over the paused game. A game drawn replaces this one until it ends; a
	 * points field adds or takes its points and play goes on.
	 */
	protected void launchExtraGame(int pointsGain) {
		final GamesWheel gamesWheel = mainActivity.getGamesWheel();
		// Reset before the new listener is set and the wheel is shown again.
		gamesWheel.reset();
		gamesWheel.setOnItemDrawedListener(new GamesWheel.OnItemDrawedListener() {
			@Override
			public void onItemDrawed(final GamesWheel.WheelItem item) {
				// The drawn item is handled on the update thread.
				mainActivity.runOnUpdateThread(new Runnable() {
					@Override
					public void run() {
						onGamesWheelItemDrawed(item);
					}
				});
			}
		});
		gamesWheelShown = true;
		// Modal for update and touch but not drawing, so the game stays visible and paused under
		// the wheel.
		gameScene.setChildScene(gamesWheel, false, true, true);
		gamesWheel.drawGame(pointsGain);
	}

	private void onGamesWheelItemDrawed(GamesWheel.WheelItem item) {
		// Ignored when the wheel was taken down in the meantime, for example by reset or by
		// leaving the game.
		if(!gamesWheelShown) {
			return;
		}
		hideGamesWheel();
		if(item.gameTag == GameTag.NONE) {
			// A points field can be negative, and the score stops at 0: 30 plus -50 gives 0.
			score = Math.max(0, score + item.points);
			setScore();
			resumeAfterExtraGame();
		} else {
			mainActivity.launchExtraGame(item.gameTag);
		}
	}

	private void hideGamesWheel() {
		gamesWheelShown = false;
		mainActivity.getGamesWheel().reset();
		// Cleared only while the wheel is still the child scene, so any overlay set since stays.
		if(gameScene.getChildScene() == mainActivity.getGamesWheel()) {
			gameScene.clearChildScene();
		}
	}

	/** Play goes on after the extra game (or the wheel's points field). */
	protected void resumeAfterExtraGame() {
		// Cleared so the next correct answer does not launch the extra game again.
		launchExtraGame = false;
		start();
	}
}
