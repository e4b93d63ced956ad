/*
 * Runs the quiz game on top of ChoiceQuestionGameActivity. loadResources fills one large atlas and
 * loads the good and wrong sounds. createScene builds the sand timer, the speech balloon, four
 * answer buttons and a repeating 0.1 s timer that counts questionTime down. The showQuestion,
 * showAnswerResult and hideQuestion hooks update these views from the answers, currentQuestion and
 * level fields. The countdown runs only while isWaitingForAnswer is true and calls
 * onQuestionMissed when it reaches zero.
 */
package com.mobile.bizo.fiszki.quiz;

import com.mobile.bizo.fiszki.ChoiceQuestionGameActivity;
import com.mobile.bizo.fiszki.DisableableButtonTextSprite;
import com.mobile.bizo.fiszki.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;

/**
 * Quiz: the question stands in a speech balloon coming from a sand timer; one of four answer
 * buttons holds its translation. A wrong answer or a run-out timer costs a life.
 */
public class QuizActivity extends ChoiceQuestionGameActivity {
	/**
	 * Also the size of answerButtons; showQuestion shows only as many buttons as answers has
	 * entries.
	 */
	private static final int ANSWERS_COUNT = 4;
	/**
	 * The timer fires every 0.1 s and subtracts the same amount, so questionTime falls by one per
	 * second of scene updates.
	 */
	private static final float QUESTION_TIMER_RESOLUTION = 0.1f;
	/** Seconds from an answer to the next question. */
	private static final float ANSWER_DELAY = 2f;
	private static final Color TEXT_COLOR = new Color(0.2f, 0.15f, 0.1f);
	/**
	 * GOOD_COLOR tints every button whose text is the correct answer; WRONG_COLOR tints the chosen
	 * button when it is wrong.
	 */
	private static final Color GOOD_COLOR = new Color(0.5f, 1f, 0.5f);
	private static final Color WRONG_COLOR = new Color(1f, 0.5f, 0.5f);

	private BuildableBitmapTextureAtlas textureAtlas;
	private TextureRegion pointerTextureRegion, goodPointerTextureRegion, wrongPointerTextureRegion;
	private TextureRegion buttonTextureRegion;
	private TiledTextureRegion runningTextureRegion, rotateTextureRegion, goodTextureRegion, wrongTextureRegion;

	private QuestionBalloon questionBalloon;
	private SandTimer sandTimer;
	private DisableableButtonTextSprite[] answerButtons = new DisableableButtonTextSprite[ANSWERS_COUNT];
	/**
	 * Registered on gameScene, so it ticks only with that scene's updates.
	 */
	private TimerHandler questionTimeTimerHandler;

	/**
	 * Seconds left for the current question, reset from getQuestionTime in showQuestion and load.
	 */
	private float questionTime;

	/**
	 * Adds nothing to the base save; createSave returns one of these.
	 */
	private static class QuizSave extends ChoiceQuestionSave {
	}

	public QuizActivity(MainActivity mainActivity) {
		// The same ANSWER_DELAY is also given to the sand timer's result animation in
		// showAnswerResult.
		super(mainActivity, ANSWER_DELAY, TEXT_COLOR);
	}

	/** 10 s at level 1, one second less per level, never under 4 s. */
	@Override
	protected float getQuestionTime(int level) {
		// Level 3 gives max(4, 8) = 8 s, and level 7 and above all give 4 s.
		return Math.max(4, 11 - level);
	}

	@Override
	public void loadResources(boolean buildAtlases) {
		// The base path is static state of the factory, so it must be set before the
		// createFromAsset calls below.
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
		// With buildAtlases false the regions are created but the atlas is not built here.
		if(buildAtlases) {
			try {
				textureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				// A failed build is only logged, and loading continues.
				Debug.e(e);
			}
		}

		SoundFactory.setAssetBasePath("sfx/quiz/");
		try {
			goodSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "good.ogg");
			wrongSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "wrong.ogg");
		} catch (IOException e) {
			// A failed sound load is only logged, and the remaining steps still run.
			Debug.e(e);
		}

		// The base class loads last, after this class's regions and sounds are set.
		super.loadResources(buildAtlases);
	}

	@Override
	protected Scene createScene() {
		gameScene = new Scene();
		gameScene.setBackground(new Background(0.93f, 0.87f, 0.7f));

		createLifeBarAndTexts();
		createProgressBars(90);

		// The position (40, 100) also feeds the balloon anchor computed in showQuestion.
		sandTimer = new SandTimer(40, 100, runningTextureRegion, rotateTextureRegion, goodTextureRegion, wrongTextureRegion, gameScene, engine, vboManager);
		gameScene.attachChild(sandTimer);

		// Created at the origin because showQuestion places it beside the timer.
		questionBalloon = new QuestionBalloon(0, 0, pointerTextureRegion, goodPointerTextureRegion, wrongPointerTextureRegion, mainActivity.getFont(), 1f, vboManager);
		gameScene.attachChild(questionBalloon);

		for(int i = 0; i < ANSWERS_COUNT; i++) {
			// Each button's listener captures its own fixed index through this final copy.
			final int index = i;
			// i % 2 picks the column and i / 2 the row, so buttons 0 to 3 sit at (30, 290), (410,
			// 290), (30, 380) and (410, 380).
			answerButtons[i] = new DisableableButtonTextSprite(30 + (i % 2) * 380, 290 + (i / 2) * 90, buttonTextureRegion, mainActivity.getFont(), 1f, 100, vboManager);
			answerButtons[i].setOnClickListener(new ButtonSprite.OnClickListener() {
				@Override
				public void onClick(ButtonSprite button, float x, float y) {
					onAnswer(index);
				}
			});
			// Hidden until showQuestion shows the buttons that have answers.
			answerButtons[i].setVisible(false);
			gameScene.attachChild(answerButtons[i]);
			gameScene.registerTouchArea(answerButtons[i]);
		}

		questionTimeTimerHandler = new TimerHandler(QUESTION_TIMER_RESOLUTION, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				// Between an answer and the next question the countdown is frozen rather than
				// reset.
				if(!isWaitingForAnswer()) {
					return;
				}
				questionTime -= QUESTION_TIMER_RESOLUTION;
				// Checks with <= because repeated float subtraction of 0.1 need not land exactly
				// on 0; a 4 s question misses after about 40 ticks.
				if(questionTime <= 0f) {
					onQuestionMissed();
				}
			}
		});
		gameScene.registerUpdateHandler(questionTimeTimerHandler);

		registerDecreasingPointsTimer();
		return gameScene;
	}

	@Override
	protected void hideQuestion() {
		questionBalloon.hide();
		for(DisableableButtonTextSprite button : answerButtons) {
			button.setVisible(false);
		}
	}

	@Override
	protected void clean() {
		super.clean();
		// The sand timer's animations are stopped after the base cleanup.
		sandTimer.stopAnimations();
	}

	@Override
	protected void showQuestion() {
		// Cancels a pending result animation, which would otherwise hide the new running glass.
		sandTimer.stopAnimations();
		for(int i = 0; i < ANSWERS_COUNT; i++) {
			// Buttons past answers.size() are hidden and given empty text; with 3 answers, button
			// 3 stays hidden.
			answerButtons[i].setVisible(i < answers.size());
			// Re-enabled and reset to white because showAnswerResult disabled and tinted them.
			answerButtons[i].setEnabled(true);
			answerButtons[i].setColor(Color.WHITE);
			answerButtons[i].setText(i < answers.size() ? answers.get(i) : "");
		}
		// The balloon is anchored 10 px to the right of the running-timer frame and at its
		// vertical middle; for a frame W wide that is x = 40 + W + 10.
		questionBalloon.showQuestion(currentQuestion.getQuestion(), sandTimer.getX() + runningTextureRegion.getWidth() + 10, sandTimer.getY() + runningTextureRegion.getHeight() / 2, true);

		questionTime = getQuestionTime(level);
		sandTimer.run(questionTime);
	}

	@Override
	protected void showAnswerResult(int index, boolean correct, String correctAnswer) {
		questionBalloon.onAnswer(correct);
		// A negative index means no button was chosen; it is passed as the third flag, and no
		// button is then tinted wrong.
		sandTimer.onAnswer(correct, ANSWER_DELAY, index < 0);
		for(int i = 0; i < ANSWERS_COUNT; i++) {
			// All buttons are disabled, so no second answer is taken until showQuestion enables
			// them again.
			answerButtons[i].setEnabled(false);
			// The correct button is found by comparing text, and the else-if means the chosen
			// button is tinted red only when its text is not the correct answer.
			if(i < answers.size() && answers.get(i).equals(correctAnswer)) {
				answerButtons[i].setColor(GOOD_COLOR);
			} else if(i == index) {
				answerButtons[i].setColor(WRONG_COLOR);
			}
		}
	}

	@Override
	protected List<Runnable> getTutorialConfigs() {
		// The quiz tutorial has a single step, which clears the tutorial and sets its text.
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
	protected ChoiceQuestionSave createSave() {
		return new QuizSave();
	}

	@Override
	public void load(GameSave data) {
		super.load(data);
		// An unanswered question is shown again by start, with its full time.
		questionTime = getQuestionTime(level);
	}
}
