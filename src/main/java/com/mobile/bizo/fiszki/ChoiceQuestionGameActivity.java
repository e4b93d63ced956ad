/*
 * Runs the question cycle shared by the choice games. start() shows a question and resets the
 * points to the level's maximum. The decreasing timer then lowers them until the subclass reports
 * an answer through onAnswer, or a miss through onQuestionMissed. onAnswer scores the answer,
 * moves the level and extra bars, takes a life if wrong, and then schedules the next question or
 * the extra game. When no lives remain, the result dialog is shown instead. save() and load() copy
 * the same fields, and after a load, start() decides whether the saved question is shown again.
 */
package com.mobile.bizo.fiszki;

import com.mobile.bizo.fiszki.data.Question;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

/**
 * The question loop of a game that shows one question with its answers to choose from: three lives,
 * points that fall while the question waits, the level bar and the extra-game bar. A wrong answer or
 * a missed question costs a life. Each game shows the question, its answers and the result its own way.
 */
public abstract class ChoiceQuestionGameActivity extends LearningGameActivity {
	/**
	 * The game is lost when the lives remaining reach 0.
	 */
	private static final int LIFES_COUNT = 3;

	/** Loaded by each game into its own atlas. */
	protected TextureRegion lifeTextureRegion;
	/** Loaded by each game: the sounds of a right and of a wrong answer. */
	protected Sound goodSound, wrongSound;
	/**
	 * The current question's answers in shown order; an index passed to onAnswer or
	 * showAnswerResult points into this list.
	 */
	protected List<String> answers;
	/**
	 * Guards against counting a question twice; it is true from reset until the first question is
	 * shown, and again after each answer.
	 */
	protected boolean answered;

	/** Seconds from an answer to the next question. */
	private final float answerDelay;
	private final Color textColor;
	private AligningLimitedText levelText, pointsText;
	private ProgressIndicator levelIndicator, extraIndicator, lifeIndicator;
	/**
	 * A new next-question timer is created for each answer; clean() unregisters the latest one.
	 */
	private TimerHandler decreasingPointsTimerHandler, nextQuestionTimerHandler;
	/**
	 * points are what a right answer earns now, falling from the level's maximum toward its
	 * minimum while the question waits.
	 */
	private int points, lifesRemaining;

	/** Each game saves its own subclass, so a save is loaded only by the game that made it. */
	protected static class ChoiceQuestionSave extends GameSave {
		private int level, points, score, lifesRemaining;
		private float levelProgress, extraProgress;
		private boolean answered;
		private Question currentQuestion;
	}

	public ChoiceQuestionGameActivity(MainActivity mainActivity, float answerDelay, Color textColor) {
		super(mainActivity);
		this.answerDelay = answerDelay;
		this.textColor = textColor;
	}

	/** Seconds a question waits for its answer at the given level. */
	protected abstract float getQuestionTime(int level);

	/** Shows the current question and its answers, which are set. */
	protected abstract void showQuestion();

	/** Hides the question and its answers. */
	protected abstract void hideQuestion();

	/** Shows whether the answer at the index (-1: none, the question was missed) was right. */
	protected abstract void showAnswerResult(int index, boolean correct, String correctAnswer);

	protected abstract ChoiceQuestionSave createSave();

	/** The life bar and the score, points and level texts. */
	protected void createLifeBarAndTexts() {
		// The life bar shows LIFES_COUNT icons, and its indicator's progress is the number of
		// lives left.
		DiscreteProgressBar lifeBar = new DiscreteProgressBar(10, 10, lifeTextureRegion.getWidth() + 5, 0, LIFES_COUNT, lifeTextureRegion, null, vboManager);
		lifeIndicator = new ProgressIndicator(lifeBar, engine, gameScene);
		lifeIndicator.setMaxProgress(LIFES_COUNT);
		gameScene.attachChild(lifeBar);

		scoreText = createText(400, 25, 200);
		pointsText = createText(580, 25, 100);
		levelText = createText(740, 25, 100);
	}

	/** The level bar under the texts and the upright extra-game bar at the right edge. */
	protected void createProgressBars(float extraBarY) {
		ContinuousProgressBar levelBar = new ContinuousProgressBar(150, 55, 500, 14, vboManager);
		levelBar.setMode(ContinuousProgressBar.ProgressBarMode.HORIZONTAL);
		levelBar.setInverseMode(false);
		levelBar.setProgressColor(0.2f, 0.7f, 0.2f, 1f);
		levelIndicator = new ProgressIndicator(levelBar, engine, gameScene);
		// Filling the level bar calls onNextLevel, which empties the bar again.
		levelIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			@Override
			public void onProgressFilled() {
				onNextLevel();
			}

			@Override
			public void onProgressChanged(float progress) { }
		});
		gameScene.attachChild(levelBar);

		ContinuousProgressBar extraBar = new ContinuousProgressBar(765, extraBarY, 20, 180, vboManager);
		extraBar.setProgressColor(1f, 0.6f, 0f, 1f);
		extraIndicator = new ProgressIndicator(extraBar, engine, gameScene);
		extraIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			@Override
			public void onProgressFilled() {
				// Only a flag is set here; onAnswer reads it after scoring to choose between the
				// extra game and the next question.
				launchExtraGame = true;
			}

			@Override
			public void onProgressChanged(float progress) { }
		});
		extraIndicator.setChangingRate(getExtraGameProgressLossPerSecond() / 10f, 0.1f);
		gameScene.attachChild(extraBar);
	}

	/** Registers the timer that takes the points down while the question waits. */
	protected void registerDecreasingPointsTimer() {
		// The period is set per question in showNextQuestion.
		decreasingPointsTimerHandler = new TimerHandler(60f, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				// Ticks during tap-to-start, the tutorial or after an answer leave the points
				// unchanged.
				if(isWaitingForAnswer()) {
					// The points never drop below the level's minimum.
					points = Math.max(getMinPointsForLevel(level), points - 1);
					setPoints();
				}
			}
		});
		gameScene.registerUpdateHandler(decreasingPointsTimerHandler);
	}

	protected AligningLimitedText createText(float x, float y, float maxWidth) {
		// Centred on (x, y), it holds up to 100 characters and shrinks to fit maxWidth by 35.
		AligningLimitedText text = new AligningLimitedText(x, y, mainActivity.getFont(), 1f, "", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		text.setMaxSize(maxWidth, 35f);
		text.setColor(textColor.getRed(), textColor.getGreen(), textColor.getBlue());
		gameScene.attachChild(text);
		return text;
	}

	/** Whether a shown question waits for its answer: not answered and neither tap-to-start nor the tutorial shows. */
	protected boolean isWaitingForAnswer() {
		return !answered && !isTapToStartShown && !isTutorialShown;
	}

	/** The question was missed: answered as none, on the update thread, so no handler is registered while handlers run. */
	protected void onQuestionMissed() {
		engine.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// Index -1 marks the miss, which onAnswer never counts as correct.
				onAnswer(-1);
			}
		});
	}

	@Override
	public void reset() {
		// Removing any pending next-question timer keeps a question from before the reset from
		// appearing afterwards.
		clean();
		lifesRemaining = LIFES_COUNT;
		lifeIndicator.setProgress(lifesRemaining);
		level = 1;
		score = 0;
		points = 0;
		setLevel();
		setScore();
		setPoints();
		levelIndicator.setProgress(0f);
		extraIndicator.setProgress(0f);
		// Answered until the first question is shown, so the question and the points stay still.
		answered = true;
		currentQuestion = null;
		hideQuestion();
		super.reset();
	}

	@Override
	protected void clean() {
		gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);
	}

	@Override
	public void start() {
		super.start();
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// A restored save with no lives left goes straight to the result dialog.
				if(isGameLost()) {
					showResultDialog(score, false);
				} else {
					// A question restored unanswered is shown again; otherwise a new one comes.
					showNextQuestion(currentQuestion == null || answered);
				}
			}
		});
	}

	private void showNextQuestion(boolean generate) {
		if(generate) {
			currentQuestion = getQuestion();
		}
		// The answers are shuffled again, even for a restored question, so their order can differ
		// from before.
		answers = currentQuestion.getShuffledAnswers();
		showQuestion();
		points = getMaxPointsForLevel(level);
		setPoints();
		// The period spreads the drop from maximum to minimum over the question time: 10 s,
		// maximum 10 and minimum 5 give one point every 2 s, reaching 5 after 10 s.
		decreasingPointsTimerHandler.setTimerSeconds(getQuestionTime(level) / (getMaxPointsForLevel(level) - getMinPointsForLevel(level)));
		// Restarting the count makes the first drop come a full period after the question appears.
		decreasingPointsTimerHandler.reset();
		// answered is cleared last, so ticks and taps are ignored until the question, its answers
		// and the points are all set.
		answered = false;
	}

	/**
	 * Handles a chosen answer or a missed question (index -1). Only the first call per question counts.
	 */
	protected void onAnswer(int index) {
		// A later tap, or a miss arriving after an answer, is ignored.
		if(answered) {
			return;
		}
		answered = true;
		String correctAnswer = currentQuestion.getCorrectAnswer();
		// Answers are compared as strings with the correct one; index -1 is never correct.
		boolean correct = index >= 0 && answers.get(index).equals(correctAnswer);
		showAnswerResult(index, correct, correctAnswer);

		// The answer that fills the level bar gets the level-up points instead of the combo.
		float levelGain = getLevelProgressGain();
		// With progress 0.9 and gain 0.1 out of 1, the sum is not below the maximum, so that
		// answer skips the combo and onNextLevel adds the level-up points. Wrong answers always go
		// through updateCombo.
		if(!correct || levelIndicator.getProgress() + levelGain < levelIndicator.getMaxProgress()) {
			score += updateCombo(correct, points, getMaxPointsForLevel(level));
		}
		if(correct) {
			score += points;
			extraIndicator.changeProgress(getExtraGameProgressGain());
			levelIndicator.changeProgress(levelGain);
			playSound(goodSound);
		} else {
			// A wrong answer or a miss zeroes the shown points and takes one life, never going
			// below 0.
			points = 0;
			setPoints();
			lifesRemaining = Math.max(0, lifesRemaining - 1);
			lifeIndicator.setProgress(lifesRemaining);
			playSound(wrongSound);
		}
		setScore();
		// The result for the question is recorded whatever its outcome.
		updateRepetitionInDB(currentQuestion, correct);

		// The extra game replaces the next-question timer here: the bar empties, the flag is
		// cleared, and the extra points are added at once.
		if(launchExtraGame) {
			extraIndicator.setProgress(0f);
			launchExtraGame = false;
			int extraPoints = getExtraGamePointsForLevel(level);
			launchExtraGameDelayed(extraPoints);
			score += extraPoints;
			setScore();
		} else {
			// After answerDelay, a lost game shows the result dialog; otherwise a fresh question
			// is generated.
			nextQuestionTimerHandler = new TimerHandler(answerDelay, new ITimerCallback() {
				@Override
				public void onTimePassed(TimerHandler timerHandler) {
					if(isGameLost()) {
						showResultDialog(score, true);
					} else {
						showNextQuestion(true);
					}
				}
			});
			gameScene.registerUpdateHandler(nextQuestionTimerHandler);
		}
	}

	private void onNextLevel() {
		level++;
		setLevel();
		// The level-up points are taken for the level just reached.
		int levelUpPoints = getLevelUpPoints(level);
		showLevelUpText(levelUpPoints);
		score += levelUpPoints;
		setScore();
		levelIndicator.setProgress(0f);
	}

	private void setLevel() {
		levelText.setText(String.valueOf(level));
	}

	private void setPoints() {
		// A value of 7 shows as "+7", and 0 shows as "0".
		pointsText.setText((points > 0 ? "+" : "") + points);
	}

	@Override
	protected boolean isGameLost() {
		return lifesRemaining <= 0;
	}

	@Override
	protected BaseAudioEntity[] getSounds() {
		// The base sounds are copied into a new list so this game's two sounds can be added.
		List<BaseAudioEntity> sounds = new ArrayList<BaseAudioEntity>(Arrays.asList(super.getSounds()));
		sounds.addAll(Arrays.asList(goodSound, wrongSound));
		return sounds.toArray(new BaseAudioEntity[0]);
	}

	@Override
	public GameSave save() {
		ChoiceQuestionSave save = createSave();
		save.level = level;
		save.points = points;
		save.score = score;
		save.lifesRemaining = lifesRemaining;
		save.levelProgress = levelIndicator.getProgress();
		save.extraProgress = extraIndicator.getProgress();
		save.answered = answered;
		save.currentQuestion = currentQuestion;
		return save;
	}

	@Override
	public void load(GameSave data) {
		// Only a save whose type matches this game's createSave() is accepted; a save from another
		// game throws.
		if(!createSave().getClass().isInstance(data)) {
			throw new IllegalArgumentException();
		}
		ChoiceQuestionSave save = (ChoiceQuestionSave) data;
		level = save.level;
		points = save.points;
		score = save.score;
		lifesRemaining = save.lifesRemaining;
		setLevel();
		setPoints();
		setScore();
		lifeIndicator.setProgress(lifesRemaining);
		levelIndicator.setProgress(save.levelProgress);
		extraIndicator.setProgress(save.extraProgress);
		answered = save.answered;
		// The question and the answered flag are only stored here; start() decides whether to show
		// that question again or a new one.
		currentQuestion = save.currentQuestion;
	}
}
