/*
 * A choice-question game in which up to four answer balloons rise from below the screen. The base
 * class drives the question cycle through showQuestion, showAnswerResult and hideQuestion. An
 * update handler moves the balloons while an answer is awaited and calls onQuestionMissed once the
 * correct balloon has risen fully above the top edge. Taps call onAnswer with the balloon's index,
 * which matches the index into answers.
 */
package com.mobile.bizo.fiszki.balloons;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ChoiceQuestionGameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PausableGameActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.IUpdateHandler;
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
public class BalloonsActivity extends ChoiceQuestionGameActivity {
	/**
	 * Answer slots. Extra balloons stay hidden when a question has fewer answers.
	 */
	private static final int BALLOONS_COUNT = 4;
	/** Balloons start up to this far below the bottom edge, so they do not rise in a row. */
	private static final float MAX_START_OFFSET = 150f;
	/** Seconds from an answer to the next question. */
	private static final float ANSWER_DELAY = 1.5f;
	private static final Color TEXT_COLOR = new Color(0.1f, 0.15f, 0.35f);
	private static final Color GOOD_COLOR = new Color(0.4f, 1f, 0.4f);
	private static final Color WRONG_COLOR = new Color(1f, 0.4f, 0.4f);

	private BuildableBitmapTextureAtlas textureAtlas;
	private TextureRegion balloonTextureRegion;

	/**
	 * Balloon i shows answers.get(i). Touch, colouring and escape checks all rely on this shared
	 * index.
	 */
	private Sprite[] balloons = new Sprite[BALLOONS_COUNT];
	private AligningLimitedText[] answerTexts = new AligningLimitedText[BALLOONS_COUNT];
	private AligningLimitedText questionText;
	private final Random random = new Random();

	/**
	 * Pixels per second, recomputed for each question in showQuestion.
	 */
	private float riseSpeed;

	private static class BalloonsSave extends ChoiceQuestionSave {
	}

	public BalloonsActivity(MainActivity mainActivity) {
		super(mainActivity, ANSWER_DELAY, TEXT_COLOR);
	}

	/** Seconds a balloon takes to rise across the screen: 12 s at level 1, down to 5 s. */
	@Override
	protected float getQuestionTime(int level) {
		// Each level takes one second off. For example, level 3 gives 10 s, and level 8 or above
		// stays at 5 s.
		return Math.max(5, 13 - level);
	}

	@Override
	public void loadResources(boolean buildAtlases) {
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/balloons/");
		// Balloon and life textures share small atlas 0 from the pool. The atlas is built here
		// only when buildAtlases is true.
		textureAtlas = mainActivity.getTextureAtlasesPool().obtainSmallAtlas(0);
		balloonTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(textureAtlas, assets, "balloon.png");
		lifeTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(textureAtlas, assets, "life.png");
		if(buildAtlases) {
			try {
				// The BlackPawn builder packs both regions with one-pixel spacing and padding. A
				// failed build is only logged.
				textureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}

		SoundFactory.setAssetBasePath("sfx/balloons/");
		try {
			// The right balloon pops.
			goodSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "pop.ogg");
			wrongSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "wrong.ogg");
		} catch (IOException e) {
			Debug.e(e);
		}

		// Runs after lifeTextureRegion and both sounds have been assigned.
		super.loadResources(buildAtlases);
	}

	@Override
	protected Scene createScene() {
		gameScene = new Scene();
		gameScene.setBackground(new Background(0.6f, 0.8f, 1f));

		for(int i = 0; i < BALLOONS_COUNT; i++) {
			final int index = i;
			// Balloons are 180 px apart, starting at x 40 (40, 220, 400, 580). They start at y
			// CAMERA_HEIGHT, the bottom edge, and are hidden until the first question.
			balloons[i] = new Sprite(40 + i * 180, PausableGameActivity.CAMERA_HEIGHT, balloonTextureRegion, vboManager) {
				@Override
				public boolean onAreaTouched(TouchEvent touchEvent, float x, float y) {
					// Only a visible balloon answers, and only on touch-down. A hidden balloon
					// still consumes the touch.
					if(touchEvent.isActionDown() && isVisible()) {
						onAnswer(index);
					}
					return true;
				}
			};
			// The text is a child of the balloon, so it rides with it. It is centred at half the
			// balloon's size and limited to 90% of its width and half its height.
			answerTexts[i] = new AligningLimitedText(balloons[i].getWidth() / 2, balloons[i].getHeight() / 2, mainActivity.getFont(), 1f, "", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
			answerTexts[i].setMaxSize(balloons[i].getWidth() * 0.9f, balloons[i].getHeight() * 0.5f);
			answerTexts[i].setColor(0.1f, 0.1f, 0.1f);
			balloons[i].attachChild(answerTexts[i]);
			balloons[i].setVisible(false);
			gameScene.attachChild(balloons[i]);
			gameScene.registerTouchArea(balloons[i]);
		}

		// The HUD is attached after the balloons, so they rise behind it.
		createLifeBarAndTexts();
		questionText = createText(400, 95, 600);
		createProgressBars(130);

		gameScene.registerUpdateHandler(new IUpdateHandler() {
			@Override
			public void onUpdate(float secondsElapsed) {
				// Balloons are frozen during the answer delay and any other state that is not
				// waiting for an answer.
				if(!isWaitingForAnswer()) {
					return;
				}
				boolean correctEscaped = false;
				for(int i = 0; i < BALLOONS_COUNT; i++) {
					// Hidden balloons keep moving too. Their y is reset by the next showQuestion.
					balloons[i].setY(balloons[i].getY() - riseSpeed * secondsElapsed);
					// Escape means the balloon's bottom edge (y plus height) is above the screen
					// top. Only the visible balloon holding the correct answer counts.
					if(balloons[i].isVisible() && answers.get(i).equals(currentQuestion.getCorrectAnswer()) && balloons[i].getY() + balloons[i].getHeight() < 0) {
						correctEscaped = true;
					}
				}
				if(correctEscaped) {
					onQuestionMissed();
				}
			}

			@Override
			public void reset() { }
		});

		registerDecreasingPointsTimer();
		return gameScene;
	}

	@Override
	protected void hideQuestion() {
		questionText.setText("");
		for(Sprite balloon : balloons) {
			balloon.setVisible(false);
		}
	}

	@Override
	protected void showQuestion() {
		questionText.setText(currentQuestion.getQuestion());
		for(int i = 0; i < BALLOONS_COUNT; i++) {
			// Visibility, colour, start height and text are reset for every balloon, so nothing
			// from the previous answer result carries over.
			balloons[i].setVisible(i < answers.size());
			balloons[i].setColor(Color.WHITE);
			// A random start between 0 and MAX_START_OFFSET below the bottom edge staggers the
			// balloons.
			balloons[i].setY(PausableGameActivity.CAMERA_HEIGHT + random.nextFloat() * MAX_START_OFFSET);
			answerTexts[i].setText(i < answers.size() ? answers.get(i) : "");
		}
		// The distance is enough for a balloon at the deepest start to clear the top edge
		// completely. Dividing by the question time means that at level 3 it covers a tenth of
		// that distance per second, so even the lowest balloon escapes within 10 s.
		riseSpeed = (PausableGameActivity.CAMERA_HEIGHT + MAX_START_OFFSET + balloonTextureRegion.getHeight()) / getQuestionTime(level);
	}

	@Override
	protected void showAnswerResult(int index, boolean correct, String correctAnswer) {
		// The correct balloon turns green even after a wrong tap, which shows the player the right
		// answer. A wrongly tapped balloon turns red.
		for(int i = 0; i < answers.size(); i++) {
			if(answers.get(i).equals(correctAnswer)) {
				balloons[i].setColor(GOOD_COLOR);
				// The popped balloon disappears.
				balloons[i].setVisible(!correct);
			} else if(i == index) {
				balloons[i].setColor(WRONG_COLOR);
			}
		}
	}

	@Override
	protected List<Runnable> getTutorialConfigs() {
		List<Runnable> configs = new ArrayList<Runnable>();
		configs.add(new Runnable() {
			@Override
			public void run() {
				// The tutorial has a single page of text.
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
	protected ChoiceQuestionSave createSave() {
		// The save type adds no fields to ChoiceQuestionSave.
		return new BalloonsSave();
	}

	@Override
	public void load(GameSave data) {
		super.load(data);
		// An unanswered question is shown again by start, its balloons from the bottom.
		answers = currentQuestion != null ? currentQuestion.getShuffledAnswers() : null;
	}
}
