/*
 * A side-scrolling helicopter game on AndEngine: holding a touch makes the helicopter climb,
 * releasing lets it sink, and bricks, clouds and collectible marks scroll left at a speed that
 * rises over time. loadResources fills pooled texture atlases and loads music and sounds, then
 * createScene builds the entities and registers a repeating 15 ms timer that drives each step of
 * play. The touch listener only sets isPressed, and the timer callback reads it. A crash clears
 * run and sets end, so the next tick calls onGameLost, which schedules the result dialog once.
 * reset restores the starting state, and save and load copy positions and score through a
 * HelicopterSave.
 */
package com.mobile.bizo.fiszki.helicopter;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.FadingTwoLinesText;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PausableGameActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.ParallaxBackground;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.debug.Debug;

public class HelicopterActivity extends GameActivity {
	private static final float SCORE_TEXT_TOP_Y = 5;
	/**
	 * The score label is centred horizontally on x 740, with its top at y 5.
	 */
	private static final float SCORE_TEXT_CENTER_X = 740;
	private static final float SCORE_FONT_SIZE = 22;

	/**
	 * True while play continues; a crash clears it and isGameLost reports its negation.
	 */
	private boolean run = true;
	/**
	 * Set by the scene touch listener and read on every timer tick.
	 */
	private boolean isPressed;
	/**
	 * Vertical pixels moved per tick, negative meaning up. It steps by one between -3 and 3.
	 */
	private int accelerate = 0;
	private Random rand = new Random();

	// ======================================================
	// Fields
	// ======================================================

	private BuildableBitmapTextureAtlas mBitmapTextureAtlas;
	private BuildableBitmapTextureAtlas mBitmapTextureAtlas2;
	private BuildableBitmapTextureAtlas mBitmapTextureAtlas3;
	/**
	 * Each entry is the duration of one animated frame.
	 */
	private static final long[] FRAME_DURATIONS = { 50, 50 }; // In ms.
	private ParallaxBackground background;

	private TextureRegion mBackgroundTextureRegion;
	private TextureRegion mSkyRegion;

	private TiledTextureRegion mHelicopterTextureRegion;
	private TextureRegion mLightTextureRegion;
	private TextureRegion mBrick1TextureRegion;
	private TextureRegion mBrick2TextureRegion;

	private AligningLimitedText scoreText;
	private TextureRegion mMark1TextureRegion;
	private TextureRegion mMark2TextureRegion;
	private TextureRegion mMark3TextureRegion;

	private Sprite mark1Sprite;
	private Sprite mark2Sprite;
	private Sprite mark3Sprite;
	private Sprite lightSprite;
	private Sprite sky1Sprite;
	private Sprite sky2Sprite;
	private Rectangle helicopterHitbox1;
	private Rectangle helicopterHitbox2;
	private BrickSprite brick1;
	private BrickSprite brick2;
	private AnimatedSprite helicopter;
	private Rectangle bot;
	private Rectangle top;
	private Sprite starSprite;
	private Music mSound;
	private Sound crashSound;
	private Sound markCaughtSound;
	/**
	 * Counts ticks between steps of accelerate. Both the climbing and the falling branch use it,
	 * so the count carries over when the touch state changes.
	 */
	private int timer = 0;
	private int score = 0;
	/**
	 * Ticks toward the next point of score; ten ticks give one point.
	 */
	private int scoreFraction;
	/**
	 * Ticks since the last speed increase.
	 */
	private int speedTimer = 0;
	/**
	 * Pixels per tick for bricks and the mark, and per five ticks for clouds. Ranges from 3 to 6.
	 */
	private int speed = 3;
	/**
	 * Ticks since the clouds last moved; they move only every fifth tick.
	 */
	private int skyTimer = 0;
	private FadingTwoLinesText markText;
	/**
	 * The current streak of caught marks, capped at 15. It resets when a mark scrolls off
	 * uncaught.
	 */
	private int consecutiveMarksCaught;

	// ===========================================================
	// Constructors
	// ===========================================================
	public HelicopterActivity(MainActivity act) {
		super(act);
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void loadResources(boolean buildAtlases) {

		// The base path applies to every createFromAsset call that follows.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/helicopter/");

		mBitmapTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);
		mBitmapTextureAtlas2 = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(1);
		mBitmapTextureAtlas3 = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(0);

		mBrick1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBitmapTextureAtlas2, assets, "brick1.png");
		mBrick2TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBitmapTextureAtlas2, assets, "brick2.png");
		mBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBitmapTextureAtlas, assets, "b22.png");

		mHelicopterTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mBitmapTextureAtlas, assets,
				"helicopter.png", 5, 1);

		mMark1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBitmapTextureAtlas, assets, "mark1.png");
		mMark2TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBitmapTextureAtlas, assets, "mark2.png");
		mMark3TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBitmapTextureAtlas, assets, "mark3.png");
		mSkyRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBitmapTextureAtlas2, assets, "sky.png");
		mLightTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mBitmapTextureAtlas2, assets, "light.png");

		// The atlases are packed only when buildAtlases is true.
		if (buildAtlases) {
			try {
				// Each atlas is packed with one pixel of border spacing, source spacing and
				// padding.
				this.mBitmapTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				this.mBitmapTextureAtlas2.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				this.mBitmapTextureAtlas3.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				// A packing failure is only logged, and loading carries on.
				Debug.e(e);
			}
		}
		// music
		MusicFactory.setAssetBasePath("sfx/helicopter/");
		try {
			// If loading fails, mSound stays null; playRotorSound and pauseRotorSound check for
			// null before using it.
			mSound = MusicFactory.createMusicFromAsset(mainActivity.getMusicManager(), mainActivity, "copter1.ogg");
			mSound.setVolume(0.5f);
		} catch (IOException e) {
			Debug.e(e);
		}
		SoundFactory.setAssetBasePath("sfx/helicopter/");
		try {
			// If the first load throws, crashSound is never loaded.
			markCaughtSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "mark_caught.ogg");
			crashSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "crash.ogg");
		} catch (final IOException e) {
			Debug.e(e);
		}

		// The base class loads its own resources after this game's assets.
		super.loadResources(buildAtlases);
	}

	@Override
	public Scene createScene() {
		gameScene = new Scene();

		// ENTYTIES
		background = new ParallaxBackground(0, 0, 0);
		// A parallax factor of 0 keeps the background still while other entities scroll.
		background.attachParallaxEntity(new ParallaxBackground.ParallaxEntity(0.0f, new Sprite(0, 0, mBackgroundTextureRegion, vboManager)));
		gameScene.setBackground(background);
		gameScene.setBackgroundEnabled(true);

		// Both clouds share one texture region; the second is drawn half transparent.
		sky1Sprite = new Sprite(0, 80, mSkyRegion, vboManager);
		sky2Sprite = new Sprite(600, 10, mSkyRegion, vboManager);
		sky2Sprite.setAlpha(0.5f);
		// All three marks start at the same spot. starSprite refers to the one that currently
		// scrolls and can be caught.
		mark1Sprite = new Sprite(728, 300, mMark1TextureRegion, vboManager);
		mark2Sprite = new Sprite(728, 300, mMark2TextureRegion, vboManager);
		mark3Sprite = new Sprite(728, 300, mMark3TextureRegion, vboManager);
		lightSprite = new Sprite(131, -95, mLightTextureRegion, vboManager);
		helicopter = new AnimatedSprite(114, 240, mHelicopterTextureRegion, vboManager);
		helicopter.animate(FRAME_DURATIONS, true);
		// The hitboxes are invisible children, so they move and rotate with the helicopter. Their
		// coordinates are relative to it, covering x 50 to 150 by y 0 to 50, and x 0 to 50 by y 0
		// to 30. Bricks are tested against these rather than the whole sprite.
		helicopterHitbox1 = new Rectangle(50, 0, 100, 50, vboManager);
		helicopterHitbox1.setAlpha(0.f);
		helicopterHitbox2 = new Rectangle(0, 0, 50, 30, vboManager);
		helicopterHitbox2.setAlpha(0.f);

		helicopter.attachChild(helicopterHitbox1);
		helicopter.attachChild(helicopterHitbox2);
		helicopter.attachChild(lightSprite);

		// These one-pixel rows at y 0 and y 479 mark the screen edges. Touching the top blocks
		// climbing, and touching the bottom ends the game.
		top = new Rectangle(0, 0, PausableGameActivity.CAMERA_WIDTH, 1, vboManager);
		top.setAlpha(1.f);
		top.setColor(0, 0, 0);
		bot = new Rectangle(0, 479, PausableGameActivity.CAMERA_WIDTH, 1, vboManager);
		bot.setAlpha(1.f);
		bot.setColor(0, 0, 0);

		scoreText = new AligningLimitedText(SCORE_TEXT_CENTER_X, SCORE_TEXT_TOP_Y, mainActivity.getFont(), 0.55f,
				" ", 10, HorizontalAlign.CENTER, VerticalAlign.TOP, vboManager);
		setScore();

		markText = new FadingTwoLinesText(0, 0, 40, 50, 20, mainActivity);
		markText.setFadingParameters(0, -50, 1.5f);

		starSprite = mark1Sprite;

		// ADD
		gameScene.attachChild(bot);
		gameScene.attachChild(top);
		gameScene.attachChild(helicopter);
		gameScene.attachChild(sky1Sprite);
		gameScene.attachChild(sky2Sprite);
		brick1 = new BrickSprite(50, mBrick1TextureRegion, mBrick2TextureRegion, vboManager, gameScene);
		brick2 = new BrickSprite(500, mBrick1TextureRegion, mBrick2TextureRegion, vboManager, gameScene);
		gameScene.attachChild(mark1Sprite);
		gameScene.attachChild(mark2Sprite);
		gameScene.attachChild(mark3Sprite);
		gameScene.attachChild(scoreText);

		gameScene.setOnSceneTouchListener(new IOnSceneTouchListener() {
			@Override
			public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
				// Down and move events count as holding; any other action, such as up, releases.
				// Returning true consumes the event.
				if (pSceneTouchEvent.isActionDown() || pSceneTouchEvent.isActionMove()) {
					isPressed = true;
				} else {
					isPressed = false;
				}
				return true;
			}
		});
		// Every distance and counter below is measured per tick of this 0.015 s timer rather than
		// per second.
		gameScene.registerUpdateHandler(new TimerHandler(0.015f, true, new ITimerCallback() {

			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				// Play advances only while running and with neither the tutorial nor the
				// tap-to-start overlay shown.
				if (run && !isTutorialShown && !isTapToStartShown) {
					updateSpeedTimer();
					updateScoreTimer();

					handleVerticalMovement();

					// Bricks are tested against the hitboxes, but the bottom edge is tested
					// against the whole sprite.
					if (brick1.collidesWith(helicopterHitbox1)
							|| brick1.collidesWith(helicopterHitbox2)
							|| brick2.collidesWith(helicopterHitbox1)
							|| brick2.collidesWith(helicopterHitbox2)
							|| helicopter.collidesWith(bot)) {
						// The rest of this tick still runs. On the next tick run is false and end
						// is true, so the else branch reports the loss.
						helicopter.stopAnimation();
						run = false;
						end = true;
						pauseRotorSound(mSound);
						mainActivity.playSound(crashSound);
						mainActivity.vibrate();
						
					}
					
					updateSkyTimer();
					updateBricksPosition();
					updateMark();
					if (helicopter.collidesWith(starSprite)) {
						onMarkCaught();
						// The caught mark is parked off-screen on the left because relocateMark
						// may switch starSprite to a different mark, and the old one would
						// otherwise stay visible where it was caught.
						starSprite.setX(-starSprite.getWidth());
						relocateMark();
					}
				} else if (end) {
					// onGameLost clears end, so the dialog is scheduled only once.
					onGameLost(true);
				}
			}

		}));
		return gameScene;

	}

	/**
	 * Speed rises by one after 1001 ticks, about 15 s, and is capped at 6. Starting from 3, the
	 * cap is reached after three increases.
	 */
	private void updateSpeedTimer() {
		speedTimer++;
		if (speedTimer > 1000) {
			speed++;
			speed = Math.min(speed, 6);
			speedTimer = 0;
		}
	}

	/**
	 * Awards one point every ten ticks, about 0.15 s, and refreshes the label.
	 */
	private void updateScoreTimer() {
		scoreFraction++;
		if(scoreFraction == 10) {
			scoreFraction = 0;
			score++;
			setScore();
		}
	}

	/**
	 * While held, accelerate drops by one every fifth tick down to -3, and the nose tilts to -5
	 * degrees. Otherwise it rises by one every fourth tick up to 3, with a tilt of 2 degrees. For
	 * example, holding from rest gives -1 after 5 ticks and -3 after 15. Touching the top is
	 * treated like a release, so the helicopter starts sinking.
	 */
	private void handleVerticalMovement() {
		if (isPressed && !helicopter.collidesWith(top)) {
			helicopter.setRotation(-5.f);
			if (accelerate > -3) {
				if (timer >= 4) {
					accelerate--;
					timer = 0;
				} else {
					timer++;
				}
			}
			playRotorSound(mSound);

		} else {
			helicopter.setRotation(2.f);
			if (accelerate < 3) {
				if (timer >= 3) {
					accelerate++;
					timer = 0;
				} else {
					timer++;
				}
			}
			pauseRotorSound(mSound);
		}

		// AndEngine's y grows downward, so a negative accelerate moves the helicopter up.
		helicopter.setY(helicopter.getY() + accelerate);
	}

	/**
	 * Clouds move speed pixels every fifth tick. Once a cloud is past x -280, it wraps to x 910 at
	 * a random y from 0 to 99.
	 */
	private void updateSkyTimer() {
		skyTimer++;
		if (skyTimer >= 5) {
			skyTimer = 0;

			sky1Sprite.setX(sky1Sprite.getX() - speed);
			sky2Sprite.setX(sky2Sprite.getX() - speed);
			if (sky1Sprite.getX() < -280) {
				sky1Sprite.setX(910);
				sky1Sprite.setY(rand.nextInt(100));
			}
			if (sky2Sprite.getX() < -280) {
				sky2Sprite.setX(910);
				sky2Sprite.setY(rand.nextInt(100));
			}

		}
	}

	/**
	 * A brick that has fully left the screen is detached and replaced by a new BrickSprite built
	 * without a start value.
	 */
	private void updateBricksPosition() {
		brick1.move(speed);
		if (brick1.getX() < -brick1.getWidth()) {
			brick1.detachSelf();
			brick1 = new BrickSprite(mBrick1TextureRegion, mBrick2TextureRegion, vboManager, gameScene);
		}

		brick2.move(speed);
		if (brick2.getX() < -brick2.getWidth()) {
			brick2.detachSelf();
			brick2 = new BrickSprite(mBrick1TextureRegion, mBrick2TextureRegion, vboManager, gameScene);
		}
	}
	/**
	 * A mark that scrolls fully off the left was missed, so the streak resets and a new mark is
	 * placed.
	 */
	private void updateMark() {
		if (starSprite.getX() < -starSprite.getWidth()) {
			consecutiveMarksCaught = 0;
			relocateMark();
		} else {
			starSprite.setX(starSprite.getX() - speed);
		}
	}
	/**
	 * Picks one of the three marks at random and puts it at the right edge with y from 0 to 289.
	 * While it touches an edge or a brick, it retries with y anywhere in the camera height.
	 */
	private void relocateMark() {
		int i = rand.nextInt(3);
		if (i == 0) {
			starSprite = mark1Sprite;
		}
		if (i == 1) {
			starSprite = mark2Sprite;
		}
		if (i == 2) {
			starSprite = mark3Sprite;
		}
		starSprite.setX(PausableGameActivity.CAMERA_WIDTH);
		starSprite.setY(rand.nextInt(290));
		while (starSprite.collidesWith(top) || starSprite.collidesWith(bot)
				|| brick1.collidesWith(starSprite) | brick2.collidesWith(starSprite)) {
			starSprite.setY(rand.nextInt(PausableGameActivity.CAMERA_HEIGHT));
		}
	}
	
	/**
	 * Points are the streak times 20, so the third catch in a row scores 60 and the streak cap
	 * gives at most 300. A popup shows the points.
	 */
	private void onMarkCaught() {
		consecutiveMarksCaught = Math.min(15, consecutiveMarksCaught + 1);
		int points = consecutiveMarksCaught * 20;
		mainActivity.playSound(markCaughtSound);
		score += points;
		setScore();
		markText.setFirstText("+" + points);
		markText.show(gameScene, null);
	}
	/**
	 * Starts the rotor music only when it is loaded, not released and not already playing, so
	 * calling this every tick does not restart it.
	 */
	private void playRotorSound(Music pSound) {
		if (pSound == null || pSound.isReleased() || pSound.isPlaying()) {
			return;
		} else {
			playSound(pSound);
		}
	}
	/**
	 * Pauses the music only if it is loaded, not released and actually playing, so repeated calls
	 * are harmless.
	 */
	private void pauseRotorSound(Music pSound) {
		if (pSound == null || pSound.isReleased() || !pSound.isPlaying()) {
			return;
		} else {
			pauseSound(pSound);
		}
	}

	/**
	 * Set on a crash and cleared once the result dialog is scheduled.
	 */
	private boolean end;
	
	@Override
	protected boolean isGameLost() {
		return (!run);
	}
	
	/**
	 * The result dialog is shown from the engine update thread. The showScores flag is passed
	 * through to showResultDialog.
	 */
	private void onGameLost(final boolean showScores) {
		end = false;
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				showResultDialog(score, showScores);
			}
		});
	}

	@Override
	public void showTapToStartScene() {
		super.showTapToStartScene();
		// Until the next touch event arrives, the timer treats the helicopter as held.
		isPressed = true;
	}
	
	@Override
	public void reset() {
		end = false;
		accelerate = 0;
		run = true;
		isPressed = false;
		score = 0;
		scoreFraction = 0;
		setScore();
		speed = 3;
		speedTimer = 0;
		skyTimer = 0;
		consecutiveMarksCaught = 0;

		sky1Sprite.setPosition(0, 80);
		sky2Sprite.setPosition(600, 10);
		sky2Sprite.setAlpha(0.5f);
		mark1Sprite.setPosition(728, 300);
		mark2Sprite.setPosition(728, 300);
		mark3Sprite.setPosition(728, 300);
		helicopter.setPosition(114, 240);
		helicopter.animate(FRAME_DURATIONS, true);
		starSprite = mark1Sprite;

		brick1.reset();
		brick2.reset();
		brick1.setX(30);
		brick2.setX(500);

		markText.hide();
		
		super.reset();
	}

	@Override
	public void cleanResources() {
		super.cleanResources();
		// The rotor music is released after the base cleanup; it is not part of getSounds.
		releaseSound(mSound);
	}

	@Override
	protected void clean() {

	}
	
	private void setScore() {
		scoreText.setText(String.valueOf(score));
	}
	@Override
	public void start() {
		super.start();
		// A game restored in a lost state goes straight to the result dialog, with false for
		// showScores.
		if (isGameLost())
			onGameLost(false);
		
	}
	
	@Override
	public void onLanguageChanged(String currentLanguage, String newLanguage) {
		
	}
	
	@Override
	public GameTag getTag() {
		return GameTag.HELICOPTER;
	}
	@Override
	protected List<Runnable> getTutorialConfigs() {
		List<Runnable> pages = new ArrayList<Runnable>();
		pages.add(new Runnable() {
			@Override
			public void run() {
				mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_helicopter0"));
			}
		});
		
		pages.add(new Runnable() {
			@Override
			public void run() {
				mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_helicopter1"))
						.setTouchPos(10, 700, 240);
			}
		});
		return pages;
	}

	// Save system
	private static class HelicopterSave extends GameSave {
		private float heliPostionX;
		private float heliPostionY;
		private float brick1PositionX;
		private float brick1PositionY;
		private float brick2PositionX;
		private float brick2PositionY;
		private float sky1PositionX;
		private float sky2PositionX;
		private float starPositionX;
		private float starPositionY;
		private int score;
		private int scoreFraction;
		private boolean run;
		private int consecutiveMarksCaught;
		private boolean started;
	}

	@Override
	public GameSave save() {
		HelicopterSave hs = new HelicopterSave();
		hs.heliPostionX = helicopter.getX();
		hs.heliPostionY = helicopter.getY();
		hs.brick1PositionX = brick1.getX();
		hs.brick1PositionY = brick1.getY();
		hs.brick2PositionX = brick2.getX();
		hs.brick2PositionY = brick2.getY();
		hs.sky1PositionX = sky1Sprite.getX();
		hs.sky2PositionX = sky2Sprite.getX();
		hs.starPositionX = starSprite.getX();
		hs.starPositionY = starSprite.getY();
		hs.score = score;
		hs.scoreFraction = scoreFraction;
		hs.run = run;
		hs.consecutiveMarksCaught = consecutiveMarksCaught;
		return hs;
	}

	@Override
	public void load(GameSave gs) {
		if(gs instanceof HelicopterSave) {
			HelicopterSave hs = (HelicopterSave) gs;
			
			helicopter.setPosition(hs.heliPostionX, hs.heliPostionY);
			brick1.setPosition(hs.brick1PositionX, hs.brick1PositionY);
			brick2.setPosition(hs.brick2PositionX, hs.brick2PositionY);
			sky1Sprite.setX(hs.sky1PositionX);
			sky2Sprite.setX(hs.sky2PositionX);
			starSprite.setPosition(hs.starPositionX, hs.starPositionY);
			score = hs.score;
			scoreFraction = hs.scoreFraction;
			scoreText.setText(score);
			run = hs.run;
			consecutiveMarksCaught = hs.consecutiveMarksCaught;
		} else {
			throw new IllegalArgumentException();
		}
	}
	@Override
	protected BaseAudioEntity[] getSounds() {
		// Lists the two short sound effects; the rotor music is not included.
		return new BaseAudioEntity[] { markCaughtSound, crashSound };
	}
}
