package com.mobile.bizo.fiszki.balloons;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ContinuousProgressBar;
import com.mobile.bizo.fiszki.DiscreteProgressBar;
import com.mobile.bizo.fiszki.LearningGameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ProgressIndicator;
import com.mobile.bizo.fiszki.data.Question;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;

/**
 * Balloons: four balloons carrying the answers rise from the bottom. Tapping the one with the
 * translation of the question word scores; a wrong balloon, or letting the right one fly away,
 * costs a life.
 */
public class BalloonsActivity extends LearningGameActivity {
	private static final int LIFES_COUNT = 3;
	private static final int BALLOONS_COUNT = 4;
	/** Balloons start up to this far below the bottom edge, so they do not rise in a row. */
	private static final float MAX_START_OFFSET = 150f;
	/** Seconds from an answer to the next question. */
	private static final float ANSWER_DELAY = 1.5f;
	private static final Color GOOD_COLOR = new Color(0.4f, 1f, 0.4f);
	private static final Color WRONG_COLOR = new Color(1f, 0.4f, 0.4f);

	private BuildableBitmapTextureAtlas textureAtlas;
	private TextureRegion balloonTextureRegion, lifeTextureRegion;
	private Sound popSound, wrongSound;

	private Sprite[] balloons = new Sprite[BALLOONS_COUNT];
	private AligningLimitedText[] answerTexts = new AligningLimitedText[BALLOONS_COUNT];
	private AligningLimitedText questionText, levelText, pointsText;
	private ProgressIndicator levelIndicator, extraIndicator, lifeIndicator;
	private TimerHandler decreasingPointsTimerHandler, nextQuestionTimerHandler;
	private final Random random = new Random();

	private List<String> answers;
	private int points, lifesRemaining;
	private float riseSpeed;
	private boolean answered;

	private static class BalloonsSave extends GameSave {
		private int level, points, score, lifesRemaining;
		private float levelProgress, extraProgress;
		private boolean answered;
		private Question currentQuestion;
	}

	public BalloonsActivity(MainActivity mainActivity) {
		super(mainActivity);
	}

	/** Seconds a balloon takes to rise across the screen: 12 s at level 1, down to 5 s. */
	private float getRiseTime(int level) {
		return Math.max(5, 13 - level);
	}

	@Override
	public void loadResources(boolean buildAtlases) {
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/balloons/");
		textureAtlas = mainActivity.getTextureAtlasesPool().obtainSmallAtlas(0);
		balloonTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(textureAtlas, assets, "balloon.png");
		lifeTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(textureAtlas, assets, "life.png");
		if(buildAtlases) {
			try {
				textureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}

		SoundFactory.setAssetBasePath("sfx/balloons/");
		try {
			popSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "pop.ogg");
			wrongSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "wrong.ogg");
		} catch (IOException e) {
			Debug.e(e);
		}

		super.loadResources(buildAtlases);
	}

	@Override
	protected Scene createScene() {
		gameScene = new Scene();
		gameScene.setBackground(new Background(0.6f, 0.8f, 1f));

		for(int i = 0; i < BALLOONS_COUNT; i++) {
			final int index = i;
			balloons[i] = new Sprite(40 + i * 180, 480, balloonTextureRegion, vboManager) {
				@Override
				public boolean onAreaTouched(TouchEvent touchEvent, float x, float y) {
					if(touchEvent.isActionDown() && isVisible()) {
						onAnswer(index);
					}
					return true;
				}
			};
			answerTexts[i] = new AligningLimitedText(balloons[i].getWidth() / 2, balloons[i].getHeight() / 2, mainActivity.getFont(), 1f, "", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
			answerTexts[i].setMaxSize(balloons[i].getWidth() * 0.9f, balloons[i].getHeight() * 0.5f);
			answerTexts[i].setColor(0.1f, 0.1f, 0.1f);
			balloons[i].attachChild(answerTexts[i]);
			balloons[i].setVisible(false);
			gameScene.attachChild(balloons[i]);
			gameScene.registerTouchArea(balloons[i]);
		}

		// The HUD is attached after the balloons, so they rise behind it.
		DiscreteProgressBar lifeBar = new DiscreteProgressBar(10, 10, lifeTextureRegion.getWidth() + 5, 0, LIFES_COUNT, lifeTextureRegion, null, vboManager);
		lifeIndicator = new ProgressIndicator(lifeBar, engine, gameScene);
		lifeIndicator.setMaxProgress(LIFES_COUNT);
		gameScene.attachChild(lifeBar);

		scoreText = createText(400, 25, 200);
		pointsText = createText(580, 25, 100);
		levelText = createText(740, 25, 100);
		questionText = createText(400, 95, 600);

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

		ContinuousProgressBar extraBar = new ContinuousProgressBar(765, 130, 20, 180, vboManager);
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

		gameScene.registerUpdateHandler(new IUpdateHandler() {
			@Override
			public void onUpdate(float secondsElapsed) {
				if(answered || isTapToStartShown || isTutorialShown) {
					return;
				}
				boolean correctEscaped = false;
				for(int i = 0; i < BALLOONS_COUNT; i++) {
					balloons[i].setY(balloons[i].getY() - riseSpeed * secondsElapsed);
					if(balloons[i].isVisible() && answers.get(i).equals(currentQuestion.getCorrectAnswer()) && balloons[i].getY() + balloons[i].getHeight() < 0) {
						correctEscaped = true;
					}
				}
				if(correctEscaped) {
					// Answered on the update thread, so no handler is registered while handlers run.
					engine.runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							onAnswer(-1);
						}
					});
				}
			}

			@Override
			public void reset() { }
		});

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
		text.setColor(0.1f, 0.15f, 0.35f);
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
		// Answered until the first question is shown, so the balloons and points stay still.
		answered = true;
		currentQuestion = null;
		questionText.setText("");
		for(Sprite balloon : balloons) {
			balloon.setVisible(false);
		}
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
		answers = currentQuestion.getShuffledAnswers();
		questionText.setText(currentQuestion.getQuestion());
		for(int i = 0; i < BALLOONS_COUNT; i++) {
			balloons[i].setVisible(i < answers.size());
			balloons[i].setColor(Color.WHITE);
			balloons[i].setY(480 + random.nextFloat() * MAX_START_OFFSET);
			answerTexts[i].setText(i < answers.size() ? answers.get(i) : "");
		}
		riseSpeed = (480 + MAX_START_OFFSET + balloonTextureRegion.getHeight()) / getRiseTime(level);
		points = getMaxPointsForLevel(level);
		setPoints();
		decreasingPointsTimerHandler.setTimerSeconds(getRiseTime(level) / (getMaxPointsForLevel(level) - getMinPointsForLevel(level)));
		decreasingPointsTimerHandler.reset();
		answered = false;
	}

	/**
	 * Handles a tapped balloon or the right balloon flying away (index -1). Only the first call
	 * per question counts.
	 */
	private void onAnswer(int index) {
		if(answered) {
			return;
		}
		answered = true;
		String correctAnswer = currentQuestion.getCorrectAnswer();
		boolean correct = index >= 0 && answers.get(index).equals(correctAnswer);

		for(int i = 0; i < answers.size(); i++) {
			if(answers.get(i).equals(correctAnswer)) {
				balloons[i].setColor(GOOD_COLOR);
				// The popped balloon disappears.
				balloons[i].setVisible(!correct);
			} else if(i == index) {
				balloons[i].setColor(WRONG_COLOR);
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
			playSound(popSound);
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
				mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_balloons0"));
			}
		});
		return configs;
	}

	@Override
	public GameTag getTag() {
		return GameTag.BALLOONS;
	}

	@Override
	protected BaseAudioEntity[] getSounds() {
		List<BaseAudioEntity> sounds = new ArrayList<BaseAudioEntity>(Arrays.asList(super.getSounds()));
		sounds.addAll(Arrays.asList(popSound, wrongSound));
		return sounds.toArray(new BaseAudioEntity[0]);
	}

	@Override
	public GameSave save() {
		BalloonsSave save = new BalloonsSave();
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
		if(!(data instanceof BalloonsSave)) {
			throw new IllegalArgumentException();
		}
		BalloonsSave save = (BalloonsSave) data;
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
		// An unanswered question is shown again by start, its balloons from the bottom.
		answers = currentQuestion != null ? currentQuestion.getShuffledAnswers() : null;
	}
}
