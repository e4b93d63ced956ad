/*
 * Runs a tap-the-bug mini-game: bugs taken from per-type pools cross the screen from left to
 * right, and the player taps them before they reach the right edge while a time bar drains. A
 * repeating 0.02 s timer handler drives each tick in a fixed order: move the live bugs, maybe
 * spawn one, then drain the bar, and it ends the game once the bar reaches zero. Taps,
 * eat-animation completion and game loss are posted to the update thread, and every pass over the
 * shared bug set holds its lock. Each successful tap shortens the spawn cycle, which speeds up
 * both spawning and draining. save and load copy the counters, the bar progress and the bugs that
 * are still alive.
 */
package com.mobile.bizo.fiszki.bugs;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.DiscreteProgressBar;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PausableGameActivity;
import com.mobile.bizo.fiszki.ProgressIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.IOnAreaTouchListener;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.debug.Debug;

public class BugsActivity extends GameActivity implements IOnAreaTouchListener {	
	/**
	 * Child indices of the scene's layer entities. createScene adds SENTINEL_LAYER (3) empty
	 * entities, so indices 0 to 2 are valid, and attach order draws the background under the bugs
	 * and the bugs under the HUD.
	 */
	private static final int BACKGROUND_LAYER = 0;
	private static final int BUGS_LAYER = 1;
	private static final int HUD_LAYER = 2;
	private static final int SENTINEL_LAYER = 3;
	
	private BuildableBitmapTextureAtlas bugsTextureAtlas;
	private BuildableBitmapTextureAtlas backgroundTextureAtlas;
	private BuildableBitmapTextureAtlas plusAnimationTextureAtlas;
	private BuildableBitmapTextureAtlas minusAnimationTextureAtlas;
	private TextureRegion backgroundTextureRegion;
	private TextureRegion scorePlaceTextureRegion;
	private TextureRegion scoreItemTextureRegion;
	private TiledTextureRegion orangeLadybirdTextureRegion;
	private TiledTextureRegion redLadybirdTextureRegion;
	private TiledTextureRegion redButterflyTextureRegion;
	private TiledTextureRegion blueButterflyTextureRegion;
	private TiledTextureRegion redCockroachTextureRegion;
	private TiledTextureRegion blueCockroachTextureRegion;
	private TiledTextureRegion plusAnimationTextureRegion;
	private TiledTextureRegion minusAnimationTextureRegion;
	
	private Sound goodSound;
	private Sound wrongSound;
	
	private BugsPool orangeLadybirdPool, redLadybirdPool, redButterflyPool, blueButterflyPool, redCockroachPool, blueCockroachPool;
	private BugsPool[] bugsPools;
	
	private Sprite background;
	private AligningLimitedText scoreText;
	private Sprite scorePlace;
	private Rectangle scoreBarBackground;	
	private ProgressIndicator timeIndicator;
	
	/**
	 * startBug picks one entry at random as a bug's starting row; 394 is listed twice, so that row
	 * is chosen 2 times in 10 and each other row 1 time in 10.
	 */
	private int[] START_Y_POSITIONS = new int[] {58, 106, 154, 10, 202, 250, 298, 346, 394, 394};
	/**
	 * Per-frame durations in milliseconds for animateBug; the array length sets how many frames
	 * loop: 13 frames for eatable bugs, 9 for the others.
	 */
	private long[] frameDurations = new long[] {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130};
	private long[] frameDurations2 = new long[] {25, 50, 75, 100, 125, 150, 175, 200, 225};
	
	/* Energy Indicator settings */
	private static final float EXP_INDICATOR_X = 760f, EXP_INDICATOR_Y = 460f;
	private static final float EXP_INDICATOR_SPACING = -4f;
	private static final float DEFAULT_PROGRESS = 50f;
	/**
	 * Amounts added to the time bar, which starts at DEFAULT_PROGRESS; the game is lost once
	 * progress is 0 or less.
	 */
	private static final float BUG_EATEN_TIME_BONUS = 7f;
	private static final float BUG_KILLED_TIME_PENALTY = -25f;
	private static final float BUG_ESCAPED_TIME_PENALTY = -20f;
	
	private static final float SCORE_FONT_SIZE = 22f;
	
	/**
	 * Checked only at spawn time, against the size of bugsSet, which also holds tapped bugs that
	 * are still fading out.
	 */
	private static final int MAX_BUGS_ON_SCREEN = 30;
	/**
	 * Bug speeds run from 1 to MAX_BUG_SPEED; a bug moves on ticks where spawnTimer is divisible
	 * by MAX_BUG_SPEED - speed + 1, so speed 3 moves every tick and speed 1 every third tick.
	 */
	private static final int MAX_BUG_SPEED = 3;
	/**
	 * Spawn cycle length in ticks: 100 ticks of 0.02 s gives one spawn attempt every 2 s, and the
	 * floor of 10 gives one every 0.2 s.
	 */
	private static final int DEFAULT_MAX_SPAWN_TIME = 100;
	private static final int MIN_SPAWN_TIME = 10;
	
	/**
	 * Tick counter modulo maxSpawnTime; a value of 0 triggers a spawn attempt, and the counter
	 * also sets the movement cadence in moveBugAndCheckIfEscaped.
	 */
	private int spawnTimer;	
	private int maxSpawnTime = DEFAULT_MAX_SPAWN_TIME;
	/**
	 * Ticks since the bar last drained by one point; see updateTimer.
	 */
	private int timer;
	private int minus = 40;
	private int score;
	
	private boolean gameRunning;
	
	private Random rand = new Random();	
	/**
	 * Holds every bug in play, including tapped ones that are still fading. Iteration must hold
	 * the set's own lock, because a synchronized set only guards single calls.
	 */
	private Set<BugSprite> bugsSet = Collections.synchronizedSet(new HashSet<BugSprite>());
	
	public BugsActivity(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	public void loadResources(boolean buildAtlases) {
		// The factory's base path is static, so it has to be set before the createFromAsset calls
		// below.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/bugs/");
				
		bugsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);
		backgroundTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(1);
		plusAnimationTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(0);
		minusAnimationTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(1);
		
		backgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "background.png");
		scoreItemTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "exp_item.png");
		scorePlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "score_place.png");
		
		// Tiled regions are split into 5 columns by 3 rows; the two cockroach sheets have 2 rows.
		orangeLadybirdTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bugsTextureAtlas, assets, "orange_ladybird.png", 5, 3);
		redLadybirdTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bugsTextureAtlas, assets, "red_ladybird.png", 5, 3);
		redButterflyTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bugsTextureAtlas, assets, "red_butterfly.png", 5, 3);
		blueButterflyTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bugsTextureAtlas, assets, "blue_butterfly.png", 5, 3);
		redCockroachTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bugsTextureAtlas, assets, "red_cockroach.png", 5, 2);
		blueCockroachTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bugsTextureAtlas, assets, "blue_cockroach.png", 5, 2);
		
		plusAnimationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(plusAnimationTextureAtlas, assets, "plus_animation.png", 6, 3);
		minusAnimationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(minusAnimationTextureAtlas, assets, "minus_animation.png", 4, 4);
		
		// When false, this method leaves the four atlases unbuilt.
		if(buildAtlases) {
			try {
				// One-pixel border spacing, source spacing and source padding between packed
				// regions.
				bugsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));				
				backgroundTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
				plusAnimationTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
				minusAnimationTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}	
		}
		
		// Sounds use their own static base path, separate from the texture one.
		SoundFactory.setAssetBasePath("sfx/bugs/");
		try {
			goodSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "good.ogg");
			wrongSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "wrong.ogg");
		} catch (final IOException e) {
			Debug.e(e);
		}
		
		super.loadResources(buildAtlases);
	}

	@Override
	public Scene createScene() {
		// Game scene creation
		gameScene = new Scene();		
		gameScene.setBackgroundEnabled(false);
		gameScene.setOnAreaTouchListener(this);
		
		// Empty container entities, one for each layer index below SENTINEL_LAYER.
		for(int i = 0; i < SENTINEL_LAYER; i++) {
			gameScene.attachChild(new Entity());		
		}
		
		// Background layer
		background = new Sprite(0, 0, backgroundTextureRegion, vboManager);		
		gameScene.getChildByIndex(BACKGROUND_LAYER).attachChild(background);
		
		// Bugs pools
		orangeLadybirdPool = new BugsPool(orangeLadybirdTextureRegion, plusAnimationTextureRegion, minusAnimationTextureRegion, vboManager, BugSprite.BugType.ORANGE_LADYBIRD);
		redLadybirdPool = new BugsPool(redLadybirdTextureRegion, plusAnimationTextureRegion, minusAnimationTextureRegion, vboManager, BugSprite.BugType.RED_LADYBIRD);
		redButterflyPool = new BugsPool(redButterflyTextureRegion, plusAnimationTextureRegion, minusAnimationTextureRegion, vboManager, BugSprite.BugType.RED_BUTTERFLY);
		blueButterflyPool = new BugsPool(blueButterflyTextureRegion, plusAnimationTextureRegion, minusAnimationTextureRegion, vboManager, BugSprite.BugType.BLUE_BUTTERFLY);
		redCockroachPool = new BugsPool(redCockroachTextureRegion, plusAnimationTextureRegion, minusAnimationTextureRegion, vboManager, BugSprite.BugType.RED_COCKROACH);
		blueCockroachPool = new BugsPool(blueCockroachTextureRegion, plusAnimationTextureRegion, minusAnimationTextureRegion, vboManager, BugSprite.BugType.BLUE_COCKROACH);
		
		// The order matters: spawnNewBugIfNecessary draws from the first four pools until the game
		// has sped up, and the two cockroach pools at indices 4 and 5 join only after that.
		bugsPools = new BugsPool[] {orangeLadybirdPool, redLadybirdPool, redButterflyPool, blueButterflyPool, redCockroachPool, blueCockroachPool};

		// Time energy indicator
		float heightRatio = mainActivity.getHeightRatio();
		// The step is negative (-4 minus the item height), so the items stack upward from
		// EXP_INDICATOR_Y.
		float spacing = EXP_INDICATOR_SPACING - scoreItemTextureRegion.getHeight();
		// Snaps the step to a multiple of heightRatio, rounding toward zero because Java's % keeps
		// the dividend's sign: a step of -23.5 with a ratio of 2 gives a remainder of -1.5, so the
		// step becomes -22.
		spacing -= spacing % heightRatio;		
		DiscreteProgressBar progressBar = new DiscreteProgressBar(EXP_INDICATOR_X, EXP_INDICATOR_Y, 0, spacing, 29, scoreItemTextureRegion, null, vboManager);
		timeIndicator = new ProgressIndicator(progressBar, engine, gameScene);
		timeIndicator.setProgress(DEFAULT_PROGRESS);
				
		// HUD layer
		scoreBarBackground = new Rectangle(750, 0, 50, PausableGameActivity.CAMERA_HEIGHT, vboManager);
		scoreBarBackground.setColor(0, 0, 0);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(scoreBarBackground);
		 
		// Score plate, centred horizontally at the top edge.
		scorePlace = new Sprite((PausableGameActivity.CAMERA_WIDTH - scorePlaceTextureRegion.getWidth()) / 2, 0, scorePlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(scorePlace);
		
		// Text is centred on the plate's midpoint and limited to 80 % of the plate's size. The
		// single-space string is only the initial text before setScore runs.
		scoreText = new AligningLimitedText(scorePlace.getX() + (scorePlace.getWidth() / 2), scorePlace.getY() + (scorePlace.getHeight() / 2), mainActivity.getFont(), 0.55f, " ", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		scoreText.setMaxSize(scorePlace.getWidth() * 0.8f, scorePlace.getHeight() * 0.8f);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(scoreText);
		
		gameScene.getChildByIndex(HUD_LAYER).attachChild(progressBar);
		setScore();
		
		// Register update handler
		gameScene.registerUpdateHandler(new TimerHandler(0.02f, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(gameRunning && !isTutorialShown && !isTapToStartShown) {
					if(!isGameLost()) {					
						handleExistingBugs();
						spawnNewBugIfNecessary();		
						updateTimer();
					} else {
						onGameLost(true);
					}
				}
			}}));
		
		return gameScene;
	}
	
	@Override
	protected String getMusicFilename() {
		// Reuses the QUIZ tag's music. Locale.US keeps the lowercasing independent of the device
		// language.
		return GameTag.QUIZ.toString().toLowerCase(Locale.US) + ".ogg";
	}
	
	/**
	 * Tapped (killed) bugs are skipped here; onEatFinish removes them once their fade is done. An
	 * escaping eatable bug costs 20 points of progress and plays the wrong-answer feedback, while
	 * a non-eatable bug that escapes costs nothing. The iterator's remove is used so the set isn't
	 * changed behind the loop.
	 */
	private void handleExistingBugs() {
		synchronized (bugsSet) {		
			Iterator<BugSprite> it = bugsSet.iterator();
			while (it.hasNext()) {
				BugSprite bugSprite = it.next();				
				if(!bugSprite.isKilled()) {					
					if(moveBugAndCheckIfEscaped(bugSprite)) {
						if(bugSprite.isEatable()) {
							timeIndicator.changeProgress(BUG_ESCAPED_TIME_PENALTY);
							playBugSoundAndVibrate(false);
						}
						
						removeBug(bugSprite);
						it.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Special bugs follow a curve modifier and don't take linear steps. Once one passes x = 750
	 * under the HUD strip, its curve is dropped and it walks straight on. Each step is 4 px: speed
	 * 3 moves 200 px/s, speed 2 moves on even counter values (100 px/s), and speed 1 moves about
	 * 67 px/s. A walking bug escapes at x >= 765.
	 */
	private boolean moveBugAndCheckIfEscaped(BugSprite bugSprite) {
		if(bugSprite.isSpecial() && bugSprite.getX() > 750) {
			bugSprite.setSpecial(false);			
			bugSprite.clearEntityModifiers();
		}
		
		if(spawnTimer % (MAX_BUG_SPEED - bugSprite.getSpeed() + 1) == 0) {
			if(!bugSprite.isSpecial()) {
				bugSprite.setX(bugSprite.getX() + 4);
				if(bugSprite.getX() >= 765) {
					return true;
				}
			}					
		}
		return false;
	}
	
	/**
	 * The counter advances even when the cap blocks a spawn, so the next attempt waits a full
	 * cycle. Until the first tap lowers maxSpawnTime below 100, only pools 0 to 3 are used. A
	 * spawned bug is special with probability 2/3, and this flag must be set before startBug reads
	 * it.
	 */
	private void spawnNewBugIfNecessary() {		
		if(spawnTimer == 0) {
			if(bugsSet.size() < MAX_BUGS_ON_SCREEN) {
				BugSprite newBug = maxSpawnTime < DEFAULT_MAX_SPAWN_TIME ? bugsPools[rand.nextInt(6)].obtainPoolItem() : bugsPools[rand.nextInt(4)].obtainPoolItem();
				newBug.setSpecial(rand.nextInt(3) != 0);
				bugsSet.add(newBug);
				startBug(newBug);
			}
		}		
		spawnTimer = (spawnTimer + 1) % maxSpawnTime;
	}
	
	/**
	 * Hides the sprite, detaches it, stops its touch handling and returns it to its own pool. It
	 * doesn't touch bugsSet, so callers remove the bug from the set themselves.
	 */
	private void removeBug(BugSprite bugSprite) {
		if (bugSprite != null) {			
			bugSprite.setVisible(false);
			bugSprite.detachSelf();
			gameScene.unregisterTouchArea(bugSprite);
			bugSprite.getBugsPool().recyclePoolItem(bugSprite);
		}
	}

	/**
	 * Prepares a pooled sprite for reuse. Recycled sprites were detached, so they are re-attached,
	 * and rotation and alpha are reset because a curve or a fade may have changed them. The bug
	 * starts just off the left edge at -width, on a random row, with a speed from 1 to 3.
	 */
	private void startBug(BugSprite bugSprite) {
		if (!bugSprite.hasParent()) {
			gameScene.getChildByIndex(BUGS_LAYER).attachChild(bugSprite);
		}

		gameScene.registerTouchArea(bugSprite);
		bugSprite.setRotation(0);
		animateBug(bugSprite);
		
		bugSprite.setPosition(-bugSprite.getWidthScaled(), START_Y_POSITIONS[rand.nextInt(START_Y_POSITIONS.length)]);
		bugSprite.setVisible(true);
		bugSprite.setAlpha(1.0f);
		bugSprite.setSpeed(rand.nextInt(MAX_BUG_SPEED) + 1);
		
		if(bugSprite.isSpecial()) {
			// The first control point's x falls in 100 to 899.
			float controlPoint1X = rand.nextInt(800) + 100;
			float controlPoint1Y, controlPoint2Y;
			
			// One control point is placed above the start row and the other below it, in random
			// order. This needs 0 < y < CAMERA_HEIGHT, which the start rows (10 to 394) meet for
			// nextInt.
			if(rand.nextBoolean()) {
				controlPoint1Y = rand.nextInt((int) bugSprite.getY());
				controlPoint2Y = rand.nextInt((int) (PausableGameActivity.CAMERA_HEIGHT - bugSprite.getY())) + bugSprite.getY();
			} else {
				controlPoint2Y = rand.nextInt((int) bugSprite.getY());
				controlPoint1Y = rand.nextInt((int) (PausableGameActivity.CAMERA_HEIGHT - bugSprite.getY())) + bugSprite.getY();
			}

			// Curve duration of 2 to 5 seconds, from (-50, y) to (CAMERA_WIDTH, y), so the bug
			// ends on the row it started on.
			int duration = rand.nextInt(4) + 2;
			
			bugSprite.registerEntityModifier(new CubicBezierCurveRotatedMoveModifier(duration, -50, bugSprite.getY(), 
					controlPoint1X, controlPoint1Y, 
					PausableGameActivity.CAMERA_WIDTH, controlPoint2Y, 
					PausableGameActivity.CAMERA_WIDTH, bugSprite.getY()));
		}
	}
	
	private void animateBug(BugSprite bugSprite) {
		long[] frames = bugSprite.isEatable() ? frameDurations : frameDurations2;
		bugSprite.animate(frames, 0, frames.length - 1, true);
	}
	
	/**
	 * Drains one point every maxSpawnTime / 7 + 4 ticks: 18 ticks (0.36 s) at the start, down to 5
	 * ticks (0.1 s) at the minimum spawn time. From 50 with no taps, the bar empties in about 18
	 * s.
	 */
	private void updateTimer() {
		timer++;		
		if(timer >= (maxSpawnTime / 7 + 4)) {
			timeIndicator.changeProgress(-1f);
			timer = 0;
		}
	}
	
	@Override
	protected boolean isGameLost() {
		return timeIndicator.getProgress() <= 0;
	}

	/**
	 * Posted to the update thread. Clearing gameRunning stops both the tick handler and tapping,
	 * and then the remaining bugs are frozen in place before the result dialog is shown.
	 */
	private void onGameLost(final boolean updateUserPoints) {
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				gameRunning = false;
				synchronized (bugsSet) {		
					for(BugSprite bugSprite : bugsSet) {
						bugSprite.clearEntityModifiers();
						bugSprite.stopAnimation();
					}
				}	
				
				showResultDialog(score, updateUserPoints);
			}});
	}
	
	private void setScore() {
		scoreText.setText(String.valueOf(score));
	}
	
	/**
	 * A game that is already lost when started, such as one restored with an empty bar, goes
	 * straight to the result dialog without updating the user's points.
	 */
	@Override
	public void start() {
		super.start();		
		if(isGameLost()) {
			onGameLost(false);
		}
	}
	
	@Override
	public void reset() {
		spawnTimer = 0;
		timer = 0;
		maxSpawnTime = DEFAULT_MAX_SPAWN_TIME;
		minus = 40;
		
		score = 0;
		setScore();
		
		// Safe to iterate while removing, because removeBug never changes bugsSet; the set is
		// cleared afterwards.
		synchronized (bugsSet) {		
			for(BugSprite bugSprite : bugsSet) {			
				removeBug(bugSprite);
			}
			
			bugsSet.clear();
		}
		
		timeIndicator.setProgress(DEFAULT_PROGRESS);
		gameRunning = true;
		super.reset();
	}

	@Override
	public GameTag getTag() {
		return GameTag.BUGS;
	}
	
	/**
	 * A wrong tap or an eatable escape also vibrates.
	 */
	private void playBugSoundAndVibrate(boolean good) {		
		if(good) {
			mainActivity.playSound(goodSound);
		} else {
			mainActivity.playSound(wrongSound);
			mainActivity.vibrate();
		}
	}
	
	/**
	 * wayFactor is 2 at x = 0 and 1 at x = CAMERA_WIDTH, so earlier taps pay more. For example, at
	 * x / CAMERA_WIDTH = 0.25 with speed 2 and basePoints 10, the gain is (int)(1.75 * 2 * 10) =
	 * 35. A negative product lowers the score, but never below 0.
	 */
	private void onBugEaten(final BugSprite bugSprite) {
		float wayFactor = 2 - bugSprite.getX() / PausableGameActivity.CAMERA_WIDTH;
		float speed = bugSprite.getSpeed();
		
		score = Math.max(0, score + (int) (wayFactor * speed * bugSprite.getType().basePoints));
		setScore();
		
		if(bugSprite.isEatable()) {
			if(timeIndicator.getProgress() > 0) {
				timeIndicator.changeProgress(BUG_EATEN_TIME_BONUS);
			}
		} else {
			timeIndicator.changeProgress(BUG_KILLED_TIME_PENALTY);
		}
	}
	
	/**
	 * Each call shortens the spawn cycle, and with it the drain interval: 100, 90, 80, 70, 65, 60,
	 * 55, 50, then 47, 44 and so on (the 2.5 step truncates to 3). Below 26 there is a 30 % chance
	 * of dropping by 1, down to MIN_SPAWN_TIME.
	 */
	private void updateMaxSpawnTime() {
		if(maxSpawnTime > MIN_SPAWN_TIME) {
			if(maxSpawnTime > DEFAULT_MAX_SPAWN_TIME * 0.75f) {
				maxSpawnTime = Math.max(MIN_SPAWN_TIME, (int) (maxSpawnTime - 10f));
			} else if(maxSpawnTime > DEFAULT_MAX_SPAWN_TIME * 0.5f) {
				maxSpawnTime = Math.max(MIN_SPAWN_TIME, (int) (maxSpawnTime - 5f));
			} else if(maxSpawnTime > DEFAULT_MAX_SPAWN_TIME * 0.25f) {
				maxSpawnTime = Math.max(MIN_SPAWN_TIME, (int) (maxSpawnTime - 2.5f));
			} else {
				maxSpawnTime = Math.max(MIN_SPAWN_TIME, maxSpawnTime - (rand.nextFloat() < 0.3f ? 1 : 0));
			}		
		}
	}
	
	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, final ITouchArea pTouchArea, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		// Only presses are handled, and only while the game runs. The work is posted to the update
		// thread so it can't interleave with the tick handler's pass over bugsSet.
		if (gameRunning && pSceneTouchEvent.isActionDown()) {			
			mainActivity.runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					// Every touch area registered in this class is a BugSprite. Unregistering at
					// once keeps a second tap from scoring the same bug.
					final BugSprite bugSprite = (BugSprite) pTouchArea;					
					gameScene.unregisterTouchArea(bugSprite);
					playBugSoundAndVibrate(bugSprite.isEatable());
					onBugEaten(bugSprite);
					
					bugSprite.onEat(new BugSprite.OnBugEatListener() {
						@Override
						public void onEatStart(BugSprite bugSprite) { }

						@Override
						public void onEat(BugSprite bugSprite, float factor) {
							bugSprite.setAlpha(1 - factor);
						}

						@Override
						public void onEatFinish(final BugSprite bugSprite) {
							mainActivity.runOnUpdateThread(new Runnable() {
								@Override
								public void run() {
									removeBug(bugSprite);
									bugsSet.remove(bugSprite);
								}
							});
						}});
					
					// The killed flag stops handleExistingBugs from moving or expiring the bug,
					// and clearing the curve holds it in place while it fades.
					bugSprite.setKilled(true);
					bugSprite.setSpecial(false);
					bugSprite.clearEntityModifiers();
					updateMaxSpawnTime();
				}});
		}
		// Always consumes the touch, even when it is ignored.
		return true;
	}

	@Override
	public GameSave save() {
		BugsSave bugsSave = new BugsSave();
		bugsSave.spawnTimer = this.spawnTimer;
		bugsSave.maxSpawnTime = this.maxSpawnTime;
		bugsSave.timer = this.timer;
		bugsSave.score = this.score;
		bugsSave.minus = this.minus;
		bugsSave.gameRunning = this.gameRunning;
		bugsSave.extraGameProgress = timeIndicator.getProgress();
		bugsSave.bugSaves = new ArrayList<BugSprite.BugSave>();
		synchronized (bugsSet) {
			for(BugSprite bug : bugsSet) {
				if(!bug.isKilled()) {
					bugsSave.bugSaves.add(bug.save());
				}		
			}	
			
			return bugsSave;
		}
	}

	@Override
	public void load(GameSave gameSave) {
		if(!(gameSave instanceof BugsSave)) {
			throw new IllegalArgumentException();
		}
		
		BugsSave bugsSave = (BugsSave) gameSave;
		
		this.spawnTimer = bugsSave.spawnTimer;
		this.maxSpawnTime = bugsSave.maxSpawnTime;
		this.timer = bugsSave.timer;
		this.score = bugsSave.score;
		this.setScore();
		this.minus = bugsSave.minus;
		this.timeIndicator.setProgress(bugsSave.extraGameProgress);
		
		for(int i = 0; i < bugsSave.bugSaves.size(); i++) {
			for(BugsPool pool : bugsPools) {	
				if(pool.getType() == bugsSave.bugSaves.get(i).type) {
					BugSprite newBug = pool.obtainPoolItem();		
					newBug.load(bugsSave.bugSaves.get(i));				

					if (!newBug.hasParent()) {
						gameScene.getChildByIndex(BUGS_LAYER).attachChild(newBug);
					}
					
					animateBug(newBug);
					gameScene.registerTouchArea(newBug);
					bugsSet.add(newBug);
				}
			}
		}
		
		this.gameRunning = bugsSave.gameRunning;
	}
	
	/**
	 * Snapshot of the activity's counters, score, bar progress and living bugs, filled by save and
	 * read by load.
	 */
	private static class BugsSave extends GameSave {
		private int spawnTimer, maxSpawnTime, timer, score, minus;
		private List<BugSprite.BugSave> bugSaves;
		private float extraGameProgress;
		private boolean gameRunning;
	}

	@Override
	protected void clean() { }
	
	@Override
	protected BaseAudioEntity[] getSounds() {
		return new BaseAudioEntity[] { goodSound, wrongSound };
	}

	@Override
	public void onLanguageChanged(String langPrev, String langSet) {
	}
}
