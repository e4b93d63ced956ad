package com.mobile.bizo.fiszki.quiz;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ContinuousProgressBar;
import com.mobile.bizo.fiszki.DiscreteProgressBar;
import com.mobile.bizo.fiszki.DisableableButtonTextSprite;
import com.mobile.bizo.fiszki.LearningGameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ProgressIndicator;
import com.mobile.bizo.fiszki.data.Question;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;

/**
 * Quiz: the question stands in a speech balloon coming from a sand timer; one of four answer
 * buttons holds its translation. A wrong answer or a run-out timer costs a life.
 */
public class QuizActivity extends LearningGameActivity {
	private static final int LIFES_COUNT = 3;
	private static final int ANSWERS_COUNT = 4;
	private static final float QUESTION_TIMER_RESOLUTION = 0.1f;
	/** Seconds from an answer to the next question. */
	private static final float ANSWER_DELAY = 2f;
	private static final Color GOOD_COLOR = new Color(0.5f, 1f, 0.5f);
	private static final Color WRONG_COLOR = new Color(1f, 0.5f, 0.5f);

	private BuildableBitmapTextureAtlas textureAtlas;
	private TextureRegion pointerTextureRegion, goodPointerTextureRegion, wrongPointerTextureRegion;
	private TextureRegion buttonTextureRegion, lifeTextureRegion;
	private TiledTextureRegion runningTextureRegion, rotateTextureRegion, goodTextureRegion, wrongTextureRegion;
	private Sound goodSound, wrongSound;

	private QuestionBalloon questionBalloon;
	private SandTimer sandTimer;
	private DisableableButtonTextSprite[] answerButtons = new DisableableButtonTextSprite[ANSWERS_COUNT];
	private AligningLimitedText levelText, pointsText;
	private ProgressIndicator levelIndicator, extraIndicator, lifeIndicator;
	private TimerHandler questionTimeTimerHandler, decreasingPointsTimerHandler, nextQuestionTimerHandler;

	private List<String> answers;
	private int points, lifesRemaining;
	private float questionTime;
	private boolean answered;

	private static class QuizSave extends GameSave {
		private int level, points, score, lifesRemaining;
		private float levelProgress, extraProgress;
		private boolean answered;
		private Question currentQuestion;
	}

	public QuizActivity(MainActivity mainActivity) {
		super(mainActivity);
	}

	/** 10 s at level 1, one second less per level, never under 4 s. */
	private float getQuestionTime(int level) {
		return Math.max(4, 11 - level);
	}

	@Override
	public void loadResources(boolean buildAtlases) {
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/quiz/");
		textureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);
		pointerTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(textureAtlas, assets, "pointer.png");
		goodPointerTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(textureAtlas, assets, "pointer_good.png");
		wrongPointerTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(textureAtlas, assets, "pointer_wrong.png");
		buttonTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(textureAtlas, assets, "answer_button.png");
		lifeTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(textureAtlas, assets, "life.png");
		// Tile counts match the frame counts SandTimer animates: 27, 8, 12 and 8.
		runningTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(textureAtlas, assets, "timer_running.png", 9, 3);
		rotateTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(textureAtlas, assets, "timer_rotate.png", 8, 1);
		goodTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(textureAtlas, assets, "timer_good.png", 6, 2);
		wrongTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(textureAtlas, assets, "timer_wrong.png", 8, 1);
		if(buildAtlases) {
			try {
				textureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}

		SoundFactory.setAssetBasePath("sfx/quiz/");
		try {
			goodSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "good.ogg");
			wrongSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "wrong.ogg");
		} catch (IOException e) {
			Debug.e(e);
		}

		super.loadResources(buildAtlases);
	}

	@Override
	protected Scene createScene() {
		gameScene = new Scene();
		gameScene.setBackground(new Background(0.93f, 0.87f, 0.7f));

		DiscreteProgressBar lifeBar = new DiscreteProgressBar(10, 10, lifeTextureRegion.getWidth() + 5, 0, LIFES_COUNT, lifeTextureRegion, null, vboManager);
		lifeIndicator = new ProgressIndicator(lifeBar, engine, gameScene);
		lifeIndicator.setMaxProgress(LIFES_COUNT);
		gameScene.attachChild(lifeBar);

		scoreText = createText(400, 25, 200);
		pointsText = createText(580, 25, 100);
		levelText = createText(740, 25, 100);

		ContinuousProgressBar levelBar = new ContinuousProgressBar(150, 55, 500, 14, vboManager);
		levelBar.setMode(ContinuousProgressBar.ProgressBarMode.HORIZONTAL);
		levelBar.setInverseMode(false);
		levelBar.setProgressColor(0.2f, 0.7f, 0.2f, 1f);
		levelIndicator = new ProgressIndicator(levelBar, engine, gameScene);
		levelIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			@Override
			public void onProgressFilled() {
				onNextLevel();
			}

			@Override
			public void onProgressChanged(float progress) { }
		});
		gameScene.attachChild(levelBar);

		ContinuousProgressBar extraBar = new ContinuousProgressBar(765, 90, 20, 180, vboManager);
		extraBar.setProgressColor(1f, 0.6f, 0f, 1f);
		extraIndicator = new ProgressIndicator(extraBar, engine, gameScene);
		extraIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			@Override
			public void onProgressFilled() {
				launchExtraGame = true;
			}

			@Override
			public void onProgressChanged(float progress) { }
		});
		extraIndicator.setChangingRate(getExtraGameProgressLossPerSecond() / 10f, 0.1f);
		gameScene.attachChild(extraBar);

		sandTimer = new SandTimer(40, 100, runningTextureRegion, rotateTextureRegion, goodTextureRegion, wrongTextureRegion, gameScene, engine, vboManager);
		gameScene.attachChild(sandTimer);

		questionBalloon = new QuestionBalloon(0, 0, pointerTextureRegion, goodPointerTextureRegion, wrongPointerTextureRegion, mainActivity.getFont(), 1f, vboManager);
		gameScene.attachChild(questionBalloon);

		for(int i = 0; i < ANSWERS_COUNT; i++) {
			final int index = i;
			answerButtons[i] = new DisableableButtonTextSprite(30 + (i % 2) * 380, 290 + (i / 2) * 90, buttonTextureRegion, mainActivity.getFont(), 1f, 100, vboManager);
			answerButtons[i].setOnClickListener(new ButtonSprite.OnClickListener() {
				@Override
				public void onClick(ButtonSprite button, float x, float y) {
					onAnswer(index);
				}
			});
			answerButtons[i].setVisible(false);
			gameScene.attachChild(answerButtons[i]);
			gameScene.registerTouchArea(answerButtons[i]);
		}

		questionTimeTimerHandler = new TimerHandler(QUESTION_TIMER_RESOLUTION, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				if(isTapToStartShown || isTutorialShown || answered) {
					return;
				}
				questionTime -= QUESTION_TIMER_RESOLUTION;
				if(questionTime <= 0f) {
					// Answered on the update thread, so no handler is registered while handlers run.
					engine.runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							onAnswer(-1);
						}
					});
				}
			}
		});
		gameScene.registerUpdateHandler(questionTimeTimerHandler);

		// The period is set per question in showNextQuestion.
		decreasingPointsTimerHandler = new TimerHandler(60f, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				if(!answered && !isTapToStartShown && !isTutorialShown) {
					points = Math.max(getMinPointsForLevel(level), points - 1);
					setPoints();
				}
			}
		});
		gameScene.registerUpdateHandler(decreasingPointsTimerHandler);

		return gameScene;
	}

	private AligningLimitedText createText(float x, float y, float maxWidth) {
		AligningLimitedText text = new AligningLimitedText(x, y, mainActivity.getFont(), 1f, "", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		text.setMaxSize(maxWidth, 35f);
		text.setColor(0.2f, 0.15f, 0.1f);
		gameScene.attachChild(text);
		return text;
	}

	@Override
	public void reset() {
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
		// Answered until the first question is shown, so the timers stay idle.
		answered = true;
		currentQuestion = null;
		questionBalloon.hide();
		for(DisableableButtonTextSprite button : answerButtons) {
			button.setVisible(false);
		}
		super.reset();
	}

	@Override
	protected void clean() {
		gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);
		sandTimer.stopAnimations();
	}

	@Override
	public void start() {
		super.start();
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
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
		// Cancels a pending result animation, which would otherwise hide the new running glass.
		sandTimer.stopAnimations();
		if(generate) {
			currentQuestion = getQuestion();
		}
		answers = currentQuestion.getShuffledAnswers();
		for(int i = 0; i < ANSWERS_COUNT; i++) {
			answerButtons[i].setVisible(i < answers.size());
			answerButtons[i].setEnabled(true);
			answerButtons[i].setColor(Color.WHITE);
			answerButtons[i].setText(i < answers.size() ? answers.get(i) : "");
		}
		questionBalloon.showQuestion(currentQuestion.getQuestion(), sandTimer.getX() + runningTextureRegion.getWidth() + 10, sandTimer.getY() + runningTextureRegion.getHeight() / 2, true);

		questionTime = getQuestionTime(level);
		sandTimer.run(questionTime);
		points = getMaxPointsForLevel(level);
		setPoints();
		decreasingPointsTimerHandler.setTimerSeconds(questionTime / (getMaxPointsForLevel(level) - getMinPointsForLevel(level)));
		decreasingPointsTimerHandler.reset();
		answered = false;
	}

	/**
	 * Handles a tapped answer or a timeout (index -1). Only the first call per question counts.
	 */
	private void onAnswer(int index) {
		if(answered) {
			return;
		}
		answered = true;
		String correctAnswer = currentQuestion.getCorrectAnswer();
		boolean correct = index >= 0 && answers.get(index).equals(correctAnswer);

		questionBalloon.onAnswer(correct);
		sandTimer.onAnswer(correct, ANSWER_DELAY, index < 0);
		for(int i = 0; i < ANSWERS_COUNT; i++) {
			answerButtons[i].setEnabled(false);
			if(i < answers.size() && answers.get(i).equals(correctAnswer)) {
				answerButtons[i].setColor(GOOD_COLOR);
			} else if(i == index) {
				answerButtons[i].setColor(WRONG_COLOR);
			}
		}

		// The answer that fills the level bar gets the level-up points instead of the combo.
		float levelGain = getLevelProgressGain();
		if(!correct || levelIndicator.getProgress() + levelGain < levelIndicator.getMaxProgress()) {
			score += updateCombo(correct, points, getMaxPointsForLevel(level));
		}
		if(correct) {
			score += points;
			extraIndicator.changeProgress(getExtraGameProgressGain());
			levelIndicator.changeProgress(levelGain);
			playSound(goodSound);
		} else {
			points = 0;
			setPoints();
			lifesRemaining = Math.max(0, lifesRemaining - 1);
			lifeIndicator.setProgress(lifesRemaining);
			playSound(wrongSound);
		}
		setScore();
		updateRepetitionInDB(currentQuestion, correct);

		if(launchExtraGame) {
			extraIndicator.setProgress(0f);
			launchExtraGame = false;
			int extraPoints = getExtraGamePointsForLevel(level);
			launchExtraGameDelayed(extraPoints);
			score += extraPoints;
			setScore();
		} else {
			nextQuestionTimerHandler = new TimerHandler(ANSWER_DELAY, new ITimerCallback() {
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
		pointsText.setText((points > 0 ? "+" : "") + points);
	}

	@Override
	protected boolean isGameLost() {
		return lifesRemaining <= 0;
	}

	@Override
	protected List<Runnable> getTutorialConfigs() {
		List<Runnable> configs = new ArrayList<Runnable>();
		configs.add(new Runnable() {
			@Override
			public void run() {
				mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_quiz0"));
			}
		});
		return configs;
	}

	@Override
	public GameTag getTag() {
		return GameTag.QUIZ;
	}

	@Override
	protected BaseAudioEntity[] getSounds() {
		List<BaseAudioEntity> sounds = new ArrayList<BaseAudioEntity>(Arrays.asList(super.getSounds()));
		sounds.addAll(Arrays.asList(goodSound, wrongSound));
		return sounds.toArray(new BaseAudioEntity[0]);
	}

	@Override
	public GameSave save() {
		QuizSave save = new QuizSave();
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
		if(!(data instanceof QuizSave)) {
			throw new IllegalArgumentException();
		}
		QuizSave save = (QuizSave) data;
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
		currentQuestion = save.currentQuestion;
		// An unanswered question is shown again by start, with its full time.
		questionTime = getQuestionTime(level);
	}
}
