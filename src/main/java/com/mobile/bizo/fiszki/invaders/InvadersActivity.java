/*
 * Runs a quiz as a side-scrolling shooter. Each question puts its four shuffled answers on four
 * enemy ships that fly in from the right along fixed lines, and the player moves a ship up and
 * down and shoots the one carrying the correct answer. loadResources prepares textures and sounds,
 * createScene builds five layer entities and wires the collision, touch and timer callbacks, and
 * start then showNextQuestion begin each round. Missile hits, checkpoint eliminations and
 * end-of-line arrivals all go through onAnswer, which scores through afterAnswered, punishes with
 * lasers and schedules the next question. The callbacks share the round state (answered,
 * correctLineNumber, eliminatedShipsCount, points, lifesRemaining), and createScene must run
 * before start, reset, load or clean, which use the objects it creates.
 */
package com.mobile.bizo.fiszki.invaders;

import android.graphics.RectF;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.AligningText;
import com.mobile.bizo.fiszki.DiscreteProgressBar;
import com.mobile.bizo.fiszki.LearningGameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PausableGameActivity;
import com.mobile.bizo.fiszki.PointTextsPool;
import com.mobile.bizo.fiszki.ProgressIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.IOnAreaTouchListener;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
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
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;

/**
 * Acts as the scene's area-touch listener, so every registered touch area (the three HUD controls
 * and the invisible background rectangle) reports to onAreaTouched.
 */
public class InvadersActivity extends LearningGameActivity implements IOnAreaTouchListener {
	private BuildableBitmapTextureAtlas objectsTextureAtlas;
	private BuildableBitmapTextureAtlas backgroundTextureAtlas;
	private BuildableBitmapTextureAtlas animationsTextureAtlas;

	private TextureRegion backgroundTextureRegion;

	private TextureRegion hudPanelTextureRegion;
	private TextureRegion scoresPanelTextureRegion;
	private TextureRegion hudDirDownTextureRegion;
	private TextureRegion hudDirUpTextureRegion;
	private TextureRegion hudCrosshairTextureRegion;

	private TiledTextureRegion enemySpaceshipsTextureRegion;
	private TiledTextureRegion playerSpaceshipTextureRegion;
	private TiledTextureRegion playerSpaceshipEngineTextureRegion;

	private TextureRegion playerMissile0TextureRegion;
	private TextureRegion playerMissile1TextureRegion;
	private TextureRegion playerMissile2TextureRegion;
	private TextureRegion enemyMissileTextureRegion;

	private TextureRegion flyingMissile0TextureRegion;
	private TextureRegion flyingMissile1TextureRegion;
	private TextureRegion flyingMissile2TextureRegion;

	private TiledTextureRegion laserBeamStartTextureRegion;
	private TiledTextureRegion laserBeamContactTextureRegion;
	private TextureRegion laserBeamTextureRegion;

	private TiledTextureRegion spaceshipHitTextureRegion;
	private TiledTextureRegion enemyDisappearTextureRegion;
	private TiledTextureRegion enemyMissileHitTextureRegion;
	private TiledTextureRegion playerMissile0ShootTextureRegion;
	private TiledTextureRegion playerMissile1ShootTextureRegion;
	private TiledTextureRegion playerMissile2ShootTextureRegion;

	private TextureRegion lifeTextureRegion;
	private TextureRegion expTextureRegion;
	private TextureRegion levelTextureRegion;

	/**
	 * Filled in order in loadResources; createScene reads entries 0 to 4 by index, so each
	 * background object gets its region by position.
	 */
	private List<TextureRegion> bgObjectsRegions = new ArrayList<TextureRegion>();

	/**
	 * One Sound instance per line, indexed by the ship's line id, so fireEnemyLaser and
	 * hideEnemyLaser can start and stop one ship's laser sound without touching the others.
	 */
	private Sound[] laserSounds = new Sound[LINES_COUNT];
	private Sound shootSound;
	private Sound shootEnemySound;
	private Sound flyEnemySound;
	private Sound coinSound;
	private Sound successSound;
	private Sound failSound;
	private Sound hitSound;

	/**
	 * Indices of the empty layer entities that createScene attaches first. getChildByIndex(layer)
	 * relies on those being the scene's first children in this order, and since children draw in
	 * attachment order the HUD draws over lasers, ships, missiles and background. SENTINEL_LAYER
	 * is used only as the loop bound.
	 */
	private static final int BACKGROUND_LAYER = 0;
	private static final int MISSILES_LAYER = 1;
	private static final int SPACESHIPS_LAYER = 2;
	private static final int LASERS_LAYER = 3;
	private static final int HUD_LAYER = 4;
	private static final int SENTINEL_LAYER = 5;

	/**
	 * Vertical band, in scene pixels, that holds the enemy lines; upgrades spawn inside it and
	 * killPlayerWithLasers moves ships to its edges.
	 */
	private static final int LINES_COUNT = 4;
	public static final float LINES_TOP = 43;
	public static final float LINES_BOTTOM = 307;

	/**
	 * Lower bound for the entry speed given to enemy ships: showNextQuestion passes max(300, 30 +
	 * drift speed), so at level 1 (drift 15) this 300 wins.
	 */
	private static final float ENEMY_SPACESHIP_THRUST_SPEED_X = 300;
	/**
	 * Negative because enemy missiles travel leftward toward the player.
	 */
	private static final float ENEMY_MISSILE_VELOCITY_X = -225;
	/**
	 * Normal interval between enemy shots; the shooting timer halves its interval (down to 1 s)
	 * while no ship can fire and restores this value after each shot.
	 */
	private static final float ENEMY_DEFAULT_NEXT_SHOOT_DELAY = 4f;
	private static final float PLAYER_MISSILE_VELOCITY_X = 640;
	/**
	 * Speed passed to WeaponUpgrade.launch, both for fresh upgrades and for those restored by
	 * load.
	 */
	private static final float WEAPON_UPGRADE_SPEED_X = 160;

	private static final float PLAYER_SPACESHIP_X = 20;
	private static final float PLAYER_SPACESHIP_Y = 140;
	private static final float PLAYER_HIT_ANIMATION_DURATION = 1f;
	/**
	 * Passed to playerSpaceship.onHit along with the hit animation duration; god mode itself is
	 * switched off by a separate 4 s timer in onLostLife.
	 */
	private static final int PLAYER_FADING_SECONDS = 3;

	private static final float ENEMY_SPACESHIP_VERTICAL_MOVE_SPEED_Y = 125f;
	private static final float LEVEL_TEXT_CENTER_X = 192;
	private static final float LEVEL_TEXT_CENTER_Y = 419;
	private static final float POINTS_TEXT_CENTER_X = 470;
	private static final float POINTS_TEXT_CENTER_Y = 18;
	private static final float LIFE_INDICATOR_X = 163;
	private static final float LIFE_INDICATOR_Y = 320f;
	/**
	 * createScene uses the texture width plus this value as the level bar's spacing argument, so a
	 * negative value makes it 10 px less than the item texture width.
	 */
	private static final float LEVEL_INDICATOR_SPACING = -10f;
	private static final float LIFE_INDICATOR_SPACING = 2f;
	private static final float EXP_INDICATOR_SPACING = 3f;
	private static final String EXP_LABEL_TEXT = "EXP";
	private static final float EXP_LABEL_TEXT_X = 290f;
	private static final float EXP_LABEL_TEXT_CENTER_Y = 420f;
	private static final String LEVEL_LABEL_TEXT = "LEVEL";
	private static final float LEVEL_LABEL_TEXT_X = EXP_LABEL_TEXT_X;
	private static final float LEVEL_LABEL_TEXT_CENTER_Y = 445f;
	private static final float SCORE_TEXT_CENTER_X = 350f;
	private static final float SCORE_TEXT_CENTER_Y = POINTS_TEXT_CENTER_Y;

	private static final float QUESTION_TEXT_CENTER_X = 400;
	private static final float QUESTION_TEXT_CENTER_Y = 373;

	private static final Color DEFAULT_ANSWER_TEXT_COLOR = Color.WHITE;
	private static final Color GOOD_ANSWER_TEXT_COLOR = Color.GREEN;

	/**
	 * Starting lives, also the life bar's item count and maximum progress.
	 */
	private static final int LIFES_COUNT = 3;
	private static final float LABELS_FONT_SIZE = 20;
	private static final float LEVEL_FONT_SIZE = 34;
	private static final float POINTS_FONT_SIZE = 22;
	private static final float SCORE_FONT_SIZE = POINTS_FONT_SIZE;
	private static final float QUESTION_FONT_SIZE = 34;
	private static final float ANSWER_FONT_SIZE = 24;

	/**
	 * After each shot, further shots are ignored for this many seconds.
	 */
	private static final float SHOOTING_BLOCKED_TIME_SEC = 0.3f;

	/**
	 * Each HUD element exposes a touch area that createScene registers and onAreaTouched compares
	 * by identity.
	 */
	private HUDElement hudDirUp, hudDirDown, hudCrosshair;

	private FlowingSpace space;

	private Sprite hudPanel;
	private Sprite scoresPanel;
	/**
	 * Slot i holds the ship built with i as its line id; onAnswer and the laser sounds index
	 * arrays by getLineId(), so the two must stay equal. createScene lays the lines out top to
	 * bottom by index.
	 */
	private EnemySpaceship[] enemySpaceships = new EnemySpaceship[LINES_COUNT];
	private PlayerSpaceship playerSpaceship;

	private WeaponsPool enemyMissilePool;
	private WeaponsPool playerMissile0Pool;
	private WeaponsPool playerMissile1Pool;
	private WeaponsPool playerMissile2Pool;
	/**
	 * playerMissilePools, missileUpgrades and playerMissileShootAnimations are all indexed by
	 * currentPlayerMissileNumber (0 to 2), so the three arrays must keep the same order.
	 */
	private WeaponsPool[] playerMissilePools;
	private WeaponUpgrade[] missileUpgrades;
	private AnimatedSprite enemyMissileHit;
	private AnimatedSprite[] playerMissileShootAnimations;
	/**
	 * Weapon tier: raised when the player catches an upgrade, dropped back to 0 on each lost life
	 * and on reset.
	 */
	private int currentPlayerMissileNumber = 0;

	/**
	 * Holds the latest pending next-question timer, so clean and onGameLost can unregister it;
	 * registering a new one replaces the reference.
	 */
	private TimerHandler nextQuestionTimerHandler;
	private TimerHandler shootingBlockedTimerHandler;
	private TimerHandler enemiesShootingTimerHandler;
	private TimerHandler playerGodModeTimerHandler;
	private TimerHandler decreasingPointsTimerHandler;

	private AligningLimitedText expLabelText;
	private AligningLimitedText levelLabelText;
	private AligningText levelText;
	private AligningText pointsText;
	private PointTextsPool pointTextsPool;
	private AligningLimitedText questionText;
	private ProgressIndicator lifeIndicator;
	private ProgressIndicator expIndicator;
	private ProgressIndicator levelIndicator;

	/**
	 * Invisible full-screen touch area on the background layer; a down or move touch on it stops
	 * the player ship.
	 */
	private Rectangle dummyBackgroundRectangle;

	/**
	 * True once the current question is resolved. While it is set, onAnswer ignores further
	 * answers, the player cannot shoot, enemies do not fire and points stop decaying;
	 * showNextQuestion clears it.
	 */
	private boolean answered;
	private boolean isShootingBlocked;
	/**
	 * Index of the ship carrying the correct answer, set in showNextQuestion.
	 */
	private int correctLineNumber;
	/**
	 * Wrong ships knocked out this question, by the player's shots or by the checkpoint rules;
	 * going past two triggers killPlayerWithLasers.
	 */
	private int eliminatedShipsCount;
	/**
	 * Value of the current question: set to the level maximum, decremented by
	 * decreasingPointsTimerHandler, added to score on a correct hit and zeroed on a failure.
	 */
	private int points;
	private int lifesRemaining = LIFES_COUNT;

	/**
	 * Delayed hide timers for lasered ships, tracked so showNextQuestion and clean can cancel any
	 * still pending.
	 */
	private Set<IUpdateHandler> enemiesHideHandlers = new HashSet<IUpdateHandler>();

	/**
	 * Per-ship travel times of the current round; only the maximum is used, to pace point decay.
	 */
	private List<Float> travelTimes = new ArrayList<Float>();

	private Random random = new Random();

	private static final float ENEMY_SHIPS_VELOCITY_X_BASE = 15;
	private static final float ENEMY_SHIPS_VELOCITY_X_STEP = 5;

	/**
	 * Drift speed grows by 5 px/s per level above 1. Level 1 gives 15 and level 4 gives 15 + 3 × 5
	 * = 30; levels below 1 are clamped to 15.
	 */
	private float getEnemyShipsVelocityXForLevel(int level) {
		return ENEMY_SHIPS_VELOCITY_X_BASE + Math.max(0, level - 1) * ENEMY_SHIPS_VELOCITY_X_STEP;
	}

	public InvadersActivity(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	public void loadResources(boolean buildAtlases) {
		// The asset base path is static state of the factory, so it is set here, before the
		// createFromAsset calls below.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/invaders/");

		objectsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(BACKGROUND_LAYER);
		backgroundTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(BACKGROUND_LAYER);
		animationsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(MISSILES_LAYER);

		backgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "background_0.png");

		hudPanelTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "hud_panel.png");
		hudDirDownTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "hud_down.png");
		hudDirUpTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "hud_up.png");
		hudCrosshairTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "hud_crosshair.png");

		lifeTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "life_star.png");
		expTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "exp_item.png");
		levelTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "level_item.png");
		scoresPanelTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "scores_panel.png");

		// The last two arguments are tile columns and rows. The engine flame has 5 frames, the
		// enemy sheet 4 ship looks (one picked at random per round) and the hit sheet 7 × 4 = 28
		// frames.
		playerSpaceshipTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "player_spaceship.png", 1, 1);
		playerSpaceshipEngineTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "player_spaceship_engine.png", 5, 1);
		enemySpaceshipsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "enemy_spaceships.png", 4, 1);

		playerMissile0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "player_missile_0.png");
		playerMissile1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "player_missile_1.png");
		playerMissile2TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "player_missile_2.png");

		flyingMissile0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "flying_missile_0.png");
		flyingMissile1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "flying_missile_1.png");
		flyingMissile2TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "flying_missile_2.png");

		enemyMissileTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "enemy_missile.png");

		laserBeamStartTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "laser_start.png", 4, 1);
		laserBeamContactTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "laser_contact.png", 2, 1);
		laserBeamTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "laser.png");

		bgObjectsRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "bg_object_0.png"));
		bgObjectsRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "bg_object_1.png"));
		bgObjectsRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "bg_object_2.png"));
		bgObjectsRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "bg_object_3.png"));
		bgObjectsRegions.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "bg_object_4.png"));

		enemyDisappearTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(animationsTextureAtlas, assets, "enemy_disappear_animation.png", 10, 1);
		spaceshipHitTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(animationsTextureAtlas, assets, "enemy_hit_animation.png", 7, 4);
		enemyMissileHitTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(animationsTextureAtlas, assets, "enemy_missile_hit_animation.png", 7, 1);

		playerMissile0ShootTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(animationsTextureAtlas, assets, "player_missile0_shoot_animation.png", 5, 1);
		playerMissile1ShootTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(animationsTextureAtlas, assets, "player_missile1_shoot_animation.png", 5, 1);
		playerMissile2ShootTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(animationsTextureAtlas, assets, "player_missile2_shoot_animation.png", 5, 1);

		// Regions get their final atlas placement only when build runs; the BlackPawn builder is
		// given 1 px border spacing, source spacing and padding. A build failure is logged and
		// loading carries on.
		if(buildAtlases) {
			try {
				objectsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				backgroundTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				animationsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
			} catch(ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}

		// The sound path is likewise static factory state. An IOException skips the remaining
		// sound loads in this block and is only logged.
		SoundFactory.setAssetBasePath("sfx/invaders/");
		try {
			shootSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "166418__quonux__scifi-shoot-or-bass.ogg");
			shootEnemySound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "wystrzal_przeciwnika.ogg");
			flyEnemySound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "37574__cosmicd__slowblip.ogg");
			coinSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "146723__fins__coin-object.ogg");
			successSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "bomb_success.ogg");
			failSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "fail.ogg");
			hitSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "hit.ogg");

			// laser.ogg is loaded once per line, so each line has its own Sound instance to play
			// and stop independently.
			for(int i = 0; i < laserSounds.length; i++) {
				laserSounds[i] = SoundFactory.createSoundFromAsset(engine.getSoundManager(), mainActivity, "laser.ogg");
			}
		} catch(IOException ex) {
			Debug.e(ex);
		}

		super.loadResources(buildAtlases);
	}

	@Override
	public Scene createScene() {
		// Builds the whole scene once. The objects created here are reused across rounds, and
		// reset and clean return them to their idle state.
		gameScene = new Scene();
		gameScene.setBackground(new Background(1, 1, 1));
		gameScene.setOnAreaTouchListener(this);

		// Five empty entities, one per layer index from BACKGROUND_LAYER to HUD_LAYER, attached
		// before anything else so their child indices match the layer constants.
		for(int i = 0; i < (SENTINEL_LAYER - BACKGROUND_LAYER); i++) {
			gameScene.attachChild(new Entity());
		}

		MovingSpaceObject[] bgObjects = new MovingSpaceObject[] {
				new MovingSpaceObject(300, 700, -200, -200, -350, 630, 1, 2, 0, bgObjectsRegions.get(0), vboManager),
				new MovingSpaceObject(PausableGameActivity.CAMERA_WIDTH, PausableGameActivity.CAMERA_WIDTH, 0, 0, -1350, 0, 3, 5, 0, bgObjectsRegions.get(1), vboManager),
				new MovingSpaceObject(PausableGameActivity.CAMERA_WIDTH, PausableGameActivity.CAMERA_WIDTH, 0, 200, -950, 0, 2, 4, 90, bgObjectsRegions.get(2), vboManager),
				new MovingSpaceObject(PausableGameActivity.CAMERA_WIDTH, PausableGameActivity.CAMERA_WIDTH, 0, 200, -950, 0, 2, 3, 180, bgObjectsRegions.get(3), vboManager),
				new MovingSpaceObject(PausableGameActivity.CAMERA_WIDTH, PausableGameActivity.CAMERA_WIDTH, 0, 50, -1100, 0, 3, 5, 30, bgObjectsRegions.get(4), vboManager)
		};
		bgObjects[0].setRotation(-45);
		// The scrolling backdrop stays still until start's timer calls startFlowing, and clean
		// stops it.
		space = new FlowingSpace(0, 0, 10, backgroundTextureRegion, vboManager, bgObjects);

		gameScene.getChildByIndex(BACKGROUND_LAYER).attachChild(space);

		// Enemy missiles share one pool on the missiles layer; this callback runs on every
		// position update of each missile.
		enemyMissilePool = new WeaponsPool(enemyMissileTextureRegion, vboManager, gameScene.getChildByIndex(MISSILES_LAYER), Weapon.WeaponType.ENEMY, new Weapon.OnPositionUpdate() {
			@Override
			public void onCurrentPositionUpdate(final Weapon weapon, float pX, float pY) {
				// The precise collision tests run only once the missile's left edge has reached
				// the player ship's right edge.
				if(weapon.getX() <= (playerSpaceship.getX() + playerSpaceship.getWidth())) {
					if(weapon.isActive() && weapon.collidesWith(playerSpaceship)) {
						final float minX = weapon.getX() + weapon.getWidthScaled() - 10;
						final float maxX = playerSpaceship.getX() + playerSpaceship.getWidthScaled();

						// The missile's front, less 10 px, must pass 35% of the ship's width.
						// deepHit also needs the missile's left edge still before 65% of the
						// width.
						final boolean pastMinX = (minX >= playerSpaceship.getX() + playerSpaceship.getWidthScaled() * 0.35f);
						final boolean deepHit = pastMinX && (weapon.getX() < (playerSpaceship.getX() + playerSpaceship.getWidthScaled() * 0.65f));
						// Worked example: ship at x 20, width 100, missile at x 90, width 20. minX
						// is 100, past the 35 % mark at 55, so pastMinX holds; 90 is not below the
						// 65 % mark at 85, so there is no deepHit. boxOffset is 120 − 90 + 10 =
						// 40, so the shallow test passes only when yRange is 25 or less.
						final float boxOffset = maxX - weapon.getX() + weapon.getWidthScaled() / 2;
						final float yRange = Math.abs((playerSpaceship.getY() + playerSpaceship.getHeightScaled() / 2) - weapon.getY() - weapon.getHeightScaled() / 2);

						// A shallow hit (not deepHit) counts only when the horizontal overlap
						// exceeds the vertical centre distance by at least 15 px. This lets
						// grazing missiles pass near the ship's nose and tail.
						if(pastMinX && (deepHit || (boxOffset >= yRange + 15))) {
							if(!playerSpaceship.isGodModeEnabled()) {
								// Places the explosion on the ship. A deep hit is shifted half a
								// missile width to the right, and when the missile centre lies
								// more than half a ship height from the ship centre, the excess is
								// taken back. Example: ship height 60, yRange 40, missile above
								// the ship gives offsetY = +10.
								final float offsetX = deepHit ? (weapon.getWidthScaled() / 2.0f) : 0;
								float offsetY = 0;
								if(deepHit && yRange > (playerSpaceship.getHeightScaled() / 2.0f)) {
									offsetY = ((weapon.getY() < playerSpaceship.getY()) ? 1 : -1) * (yRange - (playerSpaceship.getHeightScaled() / 2.0f));
								}

								// onLostLife runs first and can end the game. The hit point is
								// passed in scene coordinates, and onEnemyMissileHit converts it
								// to the ship's local space.
								onLostLife();
								onEnemyMissileHit(weapon.getX() + offsetX, weapon.getY() + weapon.getHeight() / 2 + offsetY);
							}
							// The missile is recycled even during god mode, so a missile that
							// reaches the ship disappears without costing a life.
							weapon.getPool().recyclePoolItem(weapon);
						}
					}
				}
			}

			@Override
			public void onFlyFinished(Weapon weapon) {
				weapon.getPool().recyclePoolItem(weapon);
			}
		});

		// Shared by all three player missile pools. The first visible ship the missile overlaps
		// has its line submitted as the answer, and the break keeps one missile from answering
		// twice.
		Weapon.OnPositionUpdate playerMissilePositionUpdate = new Weapon.OnPositionUpdate() {
			@Override
			public void onCurrentPositionUpdate(final Weapon weapon, float pX, float pY) {
				for(final EnemySpaceship enemySpaceship : enemySpaceships) {
					// The x check skips the precise collision test until the missile's front has
					// reached the ship; hidden ships are ignored.
					if((weapon.getX() + weapon.getWidth()) >= enemySpaceship.getX()
							&& !enemySpaceship.isHidden() && weapon.isActive() && weapon.collidesWith(enemySpaceship)) {
						weapon.getPool().recyclePoolItem(weapon);
						onAnswer(enemySpaceship.getLineId(), true);
						break;
					}
				}
			}

			@Override
			public void onFlyFinished(Weapon weapon) {
				weapon.getPool().recyclePoolItem(weapon);
			}
		};

		playerMissile0Pool = new WeaponsPool(playerMissile0TextureRegion, vboManager, gameScene.getChildByIndex(MISSILES_LAYER), Weapon.WeaponType.PLAYER, playerMissilePositionUpdate);
		playerMissile1Pool = new WeaponsPool(playerMissile1TextureRegion, vboManager, gameScene.getChildByIndex(MISSILES_LAYER), Weapon.WeaponType.PLAYER, playerMissilePositionUpdate);
		playerMissile2Pool = new WeaponsPool(playerMissile2TextureRegion, vboManager, gameScene.getChildByIndex(MISSILES_LAYER), Weapon.WeaponType.PLAYER, playerMissilePositionUpdate);
		playerMissilePools = new WeaponsPool[] { playerMissile0Pool, playerMissile1Pool, playerMissile2Pool };

		// Upgrade i carries pool number i, and launchFlyingWeapon picks missileUpgrades[current +
		// 1], so this order must match playerMissilePools.
		missileUpgrades = new WeaponUpgrade[] {
				new WeaponUpgrade(flyingMissile0TextureRegion, vboManager, 0),
				new WeaponUpgrade(flyingMissile1TextureRegion, vboManager, 1),
				new WeaponUpgrade(flyingMissile2TextureRegion, vboManager, 2)
		};

		for(final WeaponUpgrade upgrade : missileUpgrades) {
			upgrade.setPositionListener(new WeaponUpgrade.OnPositionUpdate() {
				@Override
				public void onCurrentPositionUpdate(float pX, float pY) {
					// Only a flying upgrade whose left edge is left of the ship's right edge is
					// tested. Catching one plays the coin sound, switches the weapon tier to its
					// pool number and hides it.
					if(upgrade.isFlying() && pX < (playerSpaceship.getX() + playerSpaceship.getWidthScaled())) {
						if(upgrade.collidesWith(playerSpaceship)) {
							playSound(coinSound);

							currentPlayerMissileNumber = upgrade.getWeaponPoolNumber();
							upgrade.hide();
						}
					}
				}
			});

			gameScene.getChildByIndex(MISSILES_LAYER).attachChild(upgrade);
		}

		// Centred horizontally: x = (CAMERA_WIDTH − panel width) / 2.
		scoresPanel = new Sprite((PausableGameActivity.CAMERA_WIDTH - scoresPanelTextureRegion.getWidth()) / 2, 0, scoresPanelTextureRegion, vboManager);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(scoresPanel);

		hudPanel = new Sprite(0, 303, hudPanelTextureRegion, vboManager);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(hudPanel);

		hudDirUp = new HUDElement(47, 328, hudDirUpTextureRegion, new RectF(-30, -10, 30, 0), vboManager);
		gameScene.registerTouchArea(hudDirUp.getTouchArea());
		gameScene.getChildByIndex(HUD_LAYER).attachChild(hudDirUp);

		hudDirDown = new HUDElement(47, 400, hudDirDownTextureRegion, new RectF(-30, 0, 30, 10), vboManager);
		gameScene.registerTouchArea(hudDirDown.getTouchArea());
		gameScene.getChildByIndex(HUD_LAYER).attachChild(hudDirDown);

		hudCrosshair = new HUDElement(675, 360, hudCrosshairTextureRegion, new RectF(-15, -10, 15, 10), vboManager);
		gameScene.registerTouchArea(hudCrosshair.getTouchArea());
		gameScene.getChildByIndex(HUD_LAYER).attachChild(hudCrosshair);

		// Labels are created with a one-space placeholder and then given their text. The EXP and
		// LEVEL bars below are placed from the labels' scaled widths, so the texts must be set
		// before those bars are built.
		expLabelText = new AligningLimitedText(EXP_LABEL_TEXT_X, EXP_LABEL_TEXT_CENTER_Y, mainActivity.getFont(), 0.5f, " ", 10, HorizontalAlign.LEFT, VerticalAlign.CENTER, vboManager);
		expLabelText.setColor(0.74f, 0.23f, 0.58f, 1);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(expLabelText);
		expLabelText.setText(EXP_LABEL_TEXT);

		levelLabelText = new AligningLimitedText(LEVEL_LABEL_TEXT_X, LEVEL_LABEL_TEXT_CENTER_Y, mainActivity.getFont(), 0.5f, " ", 10, HorizontalAlign.LEFT,
				VerticalAlign.CENTER, vboManager);
		levelLabelText.setColor(0.34f, 0.35f, 0.71f, 1);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(levelLabelText);
		levelLabelText.setText(LEVEL_LABEL_TEXT);

		levelText = new AligningText(LEVEL_TEXT_CENTER_X, LEVEL_TEXT_CENTER_Y, mainActivity.getFont(), 1f, " ",
				5, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		levelText.setScale(0.85f);
		levelText.setColor(1, 1, 1, 1);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(levelText);
		// Shows the inherited level field as text; setPoints and setScore below do the same for
		// their values.
		setLevel();

		pointsText = new AligningText(POINTS_TEXT_CENTER_X, POINTS_TEXT_CENTER_Y, mainActivity.getFont(), 1f, " ",
				10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		pointsText.setScale(0.55f);
		pointsText.setColor(1, 1, 1, 1);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(pointsText);
		setPoints();

		pointTextsPool = new PointTextsPool(gameScene.getChildByIndex(HUD_LAYER), mainActivity.getFont(), 0.7f, vboManager, mainActivity);
		pointTextsPool.setGoodColor(Color.WHITE);

		// scoreText and setScore come from the superclass; this only creates and places the text.
		scoreText = new AligningText(SCORE_TEXT_CENTER_X, SCORE_TEXT_CENTER_Y, mainActivity.getFont(), 1f, " ",
				10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		scoreText.setScale(0.55f);
		scoreText.setColor(0.545f, 0.875f, 0.694f, 1f);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(scoreText);
		setScore();

		questionText = new AligningLimitedText(QUESTION_TEXT_CENTER_X, QUESTION_TEXT_CENTER_Y, mainActivity.getFont(), 0.85f, " ",
				100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		questionText.setMaxWidth(210);
		questionText.setMaxHeight(50);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(questionText);

		final float widthRatio = mainActivity.getWidthRatio();

		// item spacings are rounded down to a multiple of the width ratio
		final float lifeSpacing = lifeTextureRegion.getWidth() + LIFE_INDICATOR_SPACING;
		// Example of the rounding described above: a 30 px life icon gives 30 + 2 = 32. With a
		// width ratio of 1.5, 32 % 1.5 = 0.5, so the spacing becomes 31.5.
		DiscreteProgressBar lifeBar = new DiscreteProgressBar(
				LIFE_INDICATOR_X,
				LIFE_INDICATOR_Y,
				lifeSpacing - lifeSpacing % widthRatio,
				0,
				LIFES_COUNT,
				lifeTextureRegion,
				null,
				vboManager);
		lifeIndicator = new ProgressIndicator(lifeBar, engine, gameScene);
		lifeIndicator.setMaxProgress(LIFES_COUNT);
		lifeIndicator.setProgress(lifesRemaining);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(lifeBar);

		final float expSpacing = expTextureRegion.getWidth() + EXP_INDICATOR_SPACING;
		// The EXP bar holds 14 items and starts 5 px right of its label, centred on the label's
		// line.
		DiscreteProgressBar expBar = new DiscreteProgressBar(
				expLabelText.getX() + expLabelText.getWidthScaled() + 5,
				EXP_LABEL_TEXT_CENTER_Y - expTextureRegion.getHeight() / 2,
				expSpacing - expSpacing % widthRatio,
				0,
				14,
				expTextureRegion,
				null,
				vboManager);
		expBar.setBackgroundColor(new Color(0.796f, 0.118f, 0.600f, 0.2f));
		expIndicator = new ProgressIndicator(expBar, engine, gameScene);
		expIndicator.setProgress(0);
		expIndicator.setChangingRate(getExtraGameProgressLossPerSecond() / 10.0f, 0.1f);
		expIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			@Override
			public void onProgressChanged(float newProgress) {
			}

			@Override
			public void onProgressFilled() {
				// Filling the bar only sets the flag. onAnswer consumes it on the next correct
				// answer by emptying the bar and launching the extra game.
				launchExtraGame = true;
			}
		});
		gameScene.getChildByIndex(HUD_LAYER).attachChild(expBar);

		final float levelSpacing = levelTextureRegion.getWidth() + LEVEL_INDICATOR_SPACING;
		// The level bar holds 7 items; when it fills, the listener calls onNextLevel, which raises
		// the level and empties the bar.
		DiscreteProgressBar levelBar = new DiscreteProgressBar(
				levelLabelText.getX() + levelLabelText.getWidthScaled() + 5,
				LEVEL_LABEL_TEXT_CENTER_Y - levelTextureRegion.getHeight() / 2,
				levelSpacing - levelSpacing % widthRatio,
				0,
				7,
				levelTextureRegion,
				null,
				vboManager);
		levelBar.setBackgroundColor(new Color(0.502f, 0.322f, 0.824f, 0.2f));
		levelIndicator = new ProgressIndicator(levelBar, engine, gameScene);
		levelIndicator.setProgress(0);
		levelIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			@Override
			public void onProgressChanged(float newProgress) {
			}

			@Override
			public void onProgressFilled() {
				onNextLevel();
			}
		});
		gameScene.getChildByIndex(HUD_LAYER).attachChild(levelBar);

		playerSpaceship = new PlayerSpaceship(PLAYER_SPACESHIP_X, PLAYER_SPACESHIP_Y, playerSpaceshipTextureRegion, playerSpaceshipEngineTextureRegion,
											  vboManager, spaceshipHitTextureRegion);
		gameScene.getChildByIndex(SPACESHIPS_LAYER).attachChild(playerSpaceship);

		// Spreads the four lines over the band with integer rounding. Example with 50 px ships:
		// freeHeight = 264 − 200 = 64, spacing = 64 / 5 = 12 and leftover = 64 − 36 = 28. The
		// first line starts at 14 + 43 = 57, so the lines sit at 57, 119, 181 and 243.
		float freeHeight = LINES_BOTTOM - LINES_TOP - enemySpaceshipsTextureRegion.getHeight(0) * LINES_COUNT;
		float availableSpacing = ((int) (freeHeight) / (LINES_COUNT + 1));
		freeHeight -= availableSpacing * (LINES_COUNT - 1);
		float startY = ((int) (freeHeight) / 2) + LINES_TOP;

		for(int i = 0; i < LINES_COUNT; i++) {
			// Answer texts are capped at about 120 px wide and three quarters of a ship's height,
			// with 0.65 as their minimum scale.
			AligningLimitedText answerText = new AligningLimitedText(enemySpaceshipsTextureRegion.getWidth(0) + 20, enemySpaceshipsTextureRegion.getHeight(0) / 2,
					mainActivity.getFont(), 0.6f, " ", 100,
					HorizontalAlign.LEFT, VerticalAlign.CENTER, vboManager);
			answerText.setMaxWidth(120.00001f);
			answerText.setMaxHeight(enemySpaceshipsTextureRegion.getHeight(0) * 0.75f);
			answerText.setMinScale(0.65f);

			// Each line owns its own laser, attached to the lasers layer so beams draw over the
			// ships.
			Laser laser = new Laser(laserBeamTextureRegion, laserBeamStartTextureRegion, laserBeamContactTextureRegion, vboManager);
			gameScene.getChildByIndex(LASERS_LAYER).attachChild(laser);

			enemySpaceships[i] = new EnemySpaceship(
					i,
					PausableGameActivity.CAMERA_WIDTH,
					startY,
					enemySpaceshipsTextureRegion,
					laser,
					answerText,
					vboManager,
					enemyDisappearTextureRegion,
					spaceshipHitTextureRegion.deepCopy(), //create deep copy as every ship has its own copy
					new EnemySpaceship.OnCheckpointReachedListener() {

						// A wrong, unhit ship reaching the first checkpoint while nothing is
						// eliminated yet is eliminated with playSounds false, so there is no sound
						// or penalty. The second checkpoint does the same while fewer than two are
						// eliminated, raising the count to at least one, then two, whenever a
						// wrong unhit ship gets there.
						@Override
						public void onFirstCheckpointReached(EnemySpaceship enemy) {
							if(eliminatedShipsCount < 1 && enemy.getLineId() != correctLineNumber && !enemy.isHit()) {
								onAnswer(enemy.getLineId(), false);
							}
						}

						@Override
						public void onSecondCheckpointReached(EnemySpaceship enemy) {
							if(eliminatedShipsCount < 2 && enemy.getLineId() != correctLineNumber && !enemy.isHit()) {
								onAnswer(enemy.getLineId(), false);
							}
						}

						// Reaching the end of the line reports line −1, which never matches
						// correctLineNumber. onAnswer then skips counting and penalties, marks the
						// question answered and calls killPlayerWithLasers.
						@Override
						public void onEndReached(EnemySpaceship enemy) {
							onAnswer(-1, false);
						}
					});
			gameScene.getChildByIndex(SPACESHIPS_LAYER).attachChild(enemySpaceships[i]);

			// The next line starts one ship height plus the computed spacing lower.
			startY += availableSpacing + enemySpaceshipsTextureRegion.getHeight(0);
		}

		// Child of the player ship, so onEnemyMissileHit positions it in ship-local coordinates.
		enemyMissileHit = new AnimatedSprite(0, 0, enemyMissileHitTextureRegion, vboManager);
		enemyMissileHit.setVisible(false);
		playerSpaceship.attachChild(enemyMissileHit);

		playerMissileShootAnimations = new AnimatedSprite[playerMissilePools.length];
		playerMissileShootAnimations[0] = new AnimatedSprite(0, 0, playerMissile0ShootTextureRegion, vboManager);
		playerMissileShootAnimations[1] = new AnimatedSprite(0, 0, playerMissile1ShootTextureRegion, vboManager);
		playerMissileShootAnimations[2] = new AnimatedSprite(0, 0, playerMissile2ShootTextureRegion, vboManager);
		// Muzzle animations live on the ship's underlying layer and stay hidden until
		// shootPlayerMissile plays one.
		for(AnimatedSprite sprite : playerMissileShootAnimations) {
			sprite.setVisible(false);
			playerSpaceship.getUnderlyingLayer().attachChild(sprite);
		}

		// Covers the whole camera; onAreaTouched uses it to stop movement when a down or move
		// touch lands on it rather than on an arrow.
		dummyBackgroundRectangle = new Rectangle(0, 0, PausableGameActivity.CAMERA_WIDTH, PausableGameActivity.CAMERA_HEIGHT, vboManager);
		dummyBackgroundRectangle.setVisible(false);
		gameScene.registerTouchArea(dummyBackgroundRectangle);
		gameScene.getChildByIndex(BACKGROUND_LAYER).attachChild(dummyBackgroundRectangle);

		// Ticks every ENEMY_DEFAULT_NEXT_SHOOT_DELAY seconds with auto-reset. While no shot is
		// possible its interval halves, 4 → 2 → 1, and stays at 1 until a shot restores 4.
		enemiesShootingTimerHandler = new TimerHandler(ENEMY_DEFAULT_NEXT_SHOOT_DELAY, true, new ITimerCallback() {
			private void speedUp(TimerHandler handler){
				handler.setTimerSeconds(Math.max(1, handler.getTimerSeconds() / 2));
				handler.reset();
			}
			
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				// During the tutorial or the tap-to-start screen the tick is skipped without
				// changing the interval.
				if(isTutorialShown || isTapToStartShown)
					return;
				
				// shoot only if at least two enemies left
				int availableEnemies = 0;
				// Only ships that are neither hit nor still thrusting may fire, and at least two
				// must qualify.
				for(EnemySpaceship enemy : enemySpaceships) {
					if(!enemy.isHit() && !enemy.isThrusting()) {
						availableEnemies++;
					}
				}
				
				if(answered || availableEnemies < 2) {
					speedUp(pTimerHandler);
					return;
				}
				
				// shoot from one ship
				int shipToShootIndex = random.nextInt(availableEnemies);
				// Picks the shipToShootIndex-th eligible ship in array order. Example: ship 0 hit,
				// ships 1–3 eligible, nextInt(3) returns 1. Ship 1 decrements the index to 0, and
				// ship 2 fires.
				for(int i = 0; i < enemySpaceships.length; i++) {
					if(!enemySpaceships[i].isHit() && !enemySpaceships[i].isThrusting()) {
						if(shipToShootIndex == 0) {
							EnemySpaceship enemySpaceship = enemySpaceships[i];
							playSound(shootEnemySound);
							enemySpaceship.shoot(enemyMissilePool.obtainPoolItem(), ENEMY_MISSILE_VELOCITY_X);
							pTimerHandler.setTimerSeconds(ENEMY_DEFAULT_NEXT_SHOOT_DELAY);
							pTimerHandler.reset();
							return;
						}
						
						shipToShootIndex--;
					}
				}
				
				speedUp(pTimerHandler);
			}
		});
		gameScene.registerUpdateHandler(enemiesShootingTimerHandler);

		// Starts at 60 s, but showNextQuestion resets the interval each round. Each tick removes
		// one point, never going below 0, until the question is answered.
		decreasingPointsTimerHandler = new TimerHandler(60, true, new ITimerCallback() {

			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(!answered) {
					points = Math.max(0, points - 1);
					setPoints();
				}
			}
		});
		gameScene.registerUpdateHandler(decreasingPointsTimerHandler);

		// Per-frame laser check. Any active laser overlapping the player costs a life unless god
		// mode is on; onLostLife turns god mode on at once, so one contact costs one life.
		gameScene.registerUpdateHandler(new IUpdateHandler() {

			@Override
			public void reset() {

			}

			@Override
			public void onUpdate(float pSecondsElapsed) {
				for(EnemySpaceship enemy : enemySpaceships) {
					Laser laser = enemy.getLaser();
					if(laser.isActive()) {
						RectF laserRect = laser.getPosRectangle();
						RectF playerRect = playerSpaceship.getPosRectangle();

						// RectF.intersect narrows laserRect to the overlap, so the contact point
						// is the overlap's right edge minus half the ship width, at the overlap's
						// vertical middle.
						if(laserRect.intersect(playerRect)) {
							laser.setContactMode(laserRect.right - playerSpaceship.getWidth() / 2, (laserRect.top + laserRect.bottom) / 2);
							if(!playerSpaceship.isGodModeEnabled()) {
								onLostLife();
							}
						} else {
							laser.setNormalMode();
						}
					}
				}
			}
		});

		return gameScene;
	}

	private void setLevel() {
		StringBuilder str = new StringBuilder();
		str.append(level);
		levelText.setText(str.toString());
	}

	/**
	 * Positive values get a leading plus: 5 shows "+5", 0 shows "0".
	 */
	private void setPoints() {
		StringBuilder str = new StringBuilder();
		if(points > 0) {
			str.append("+");
		}
		str.append(points);
		pointsText.setText(str.toString());
	}

	@Override
	public void start() {
		super.start();

		// A 2 s pause before the first question. A game started with no lives left goes straight
		// to the result without updating the user's points.
		// Kept as nextQuestionTimerHandler, so clean() can cancel it.
		nextQuestionTimerHandler = new TimerHandler(2, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(isGameLost()) {
					onGameLost(false, false);
				} else {
					// The backdrop starts moving together with the first question.
					space.startFlowing();
					showNextQuestion();
				}
			}
		});
		gameScene.registerUpdateHandler(nextQuestionTimerHandler);
	}

	/**
	 * Returns the lives, bars, level, points, score, weapon tier, pooled missiles, upgrades, point
	 * texts and muzzle effects to their starting state before the superclass reset; it does not
	 * touch the enemy ships or pending question timers.
	 */
	@Override
	public void reset() {
		lifesRemaining = LIFES_COUNT;
		lifeIndicator.setProgress(lifesRemaining);
		expIndicator.setProgress(0);
		levelIndicator.setProgress(0);
		level = 1;
		points = 0;
		score = 0;
		setLevel();
		setScore();
		setPoints();
		currentPlayerMissileNumber = 0;

		questionText.setText("");

		playerSpaceship.resetPosition();
		isShootingBlocked = false;

		enemyMissileHit.setVisible(false);
		for(AnimatedSprite sprite : playerMissileShootAnimations) {
			sprite.setVisible(false);
			sprite.stopAnimation();
		}

		pointTextsPool.recycleAllItems();

		enemyMissilePool.recycleAllItems();
		playerMissile0Pool.recycleAllItems();
		playerMissile1Pool.recycleAllItems();
		playerMissile2Pool.recycleAllItems();

		for(WeaponUpgrade upgrade : missileUpgrades) {
			upgrade.hide();
		}

		enemiesShootingTimerHandler.reset();

		super.reset();
	}

	/**
	 * Stops everything that could still act on the scene: the pending question and god-mode
	 * timers, pending ship-hide timers, ship movement, lasers with their sounds, the backdrop and
	 * all live missiles.
	 */
	@Override
	protected void clean() {
		gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);
		gameScene.unregisterUpdateHandler(playerGodModeTimerHandler);
		unregisterEnemyHideHandlers();

		for(EnemySpaceship enemySpaceship : enemySpaceships) {
			enemySpaceship.stop();
			enemySpaceship.hide();
			hideEnemyLaser(enemySpaceship);
		}

		playerSpaceship.clean();
		playerSpaceship.setGodMode(false);

		space.stopFlowing();

		enemyMissilePool.recycleAllItems();
		playerMissile0Pool.recycleAllItems();
		playerMissile1Pool.recycleAllItems();
		playerMissile2Pool.recycleAllItems();
	}

	@Override
	public void cleanResources() {
		// The superclass cleanup runs before this game's own clean.
		super.cleanResources();
		clean();
	}

	/**
	 * The set is cleared after unregistering, so stale handlers are neither unregistered again nor
	 * kept referenced.
	 */
	private void unregisterEnemyHideHandlers() {
		for(IUpdateHandler handler : enemiesHideHandlers) {
			gameScene.unregisterUpdateHandler(handler);
		}
		enemiesHideHandlers.clear();
	}

	@Override
	protected void resumeAfterExtraGame() {
		// clean runs first, so the round interrupted by the extra game leaves no ships, lasers or
		// missiles behind; the superclass resume is then scheduled on the engine with a delay
		// argument of 2.
		clean();
		
		isShootingBlocked = false;
		playerSpaceship.stopMoving();

		mainActivity.getEngine().scheduleRunnable(2, new Runnable() {

			@Override
			public void run() {
				InvadersActivity.super.resumeAfterExtraGame();
			}
		});
	}

	@Override
	protected void showTutorial() {
		// Ships are hidden first, so none remains on screen while the tutorial runs.
		for(EnemySpaceship enemySpaceship : enemySpaceships) {
			enemySpaceship.hide();
		}

		super.showTutorial();
	}

	/**
	 * Snapshot written by save and read by load: weapon tier, score, level, lives, both bar
	 * progresses and the state of each upgrade; it holds no per-question state.
	 */
	private static class InvadersSave extends GameSave {
		private int currentPlayerMissilePoolNumber;
		private int score;
		private int level;
		private int lifesRemaining;
		private float levelProgress;
		private float expProgress;
		private List<WeaponUpgrade.WeaponUpgradeSave> missileUpgradesSave;
	}

	@Override
	public GameSave save() {
		InvadersSave save = new InvadersSave();
		save.currentPlayerMissilePoolNumber = currentPlayerMissileNumber;
		save.level = level;
		save.score = score;
		save.lifesRemaining = lifesRemaining;
		save.levelProgress = levelIndicator.getProgress();
		save.expProgress = expIndicator.getProgress();
		// Upgrade saves are added in missileUpgrades order, so load can match them back by
		// position.
		save.missileUpgradesSave = new ArrayList<WeaponUpgrade.WeaponUpgradeSave>();
		for(WeaponUpgrade upgrade : missileUpgrades) {
			save.missileUpgradesSave.add(upgrade.getSave());
		}
		return save;
	}

	@Override
	public void load(GameSave gameSave) {
		// Any other GameSave type, or null, is rejected with IllegalArgumentException before any
		// state changes.
		if(!(gameSave instanceof InvadersSave)) {
			throw new IllegalArgumentException();
		}

		InvadersSave save = (InvadersSave) gameSave;
		currentPlayerMissileNumber = save.currentPlayerMissilePoolNumber;
		level = save.level;
		setLevel();
		score = save.score;
		setScore();
		lifesRemaining = save.lifesRemaining;
		lifeIndicator.setProgress(lifesRemaining);
		levelIndicator.setProgress(save.levelProgress);
		expIndicator.setProgress(save.expProgress);

		// Only upgrades that were flying are relaunched, at their saved position and the standard
		// upgrade speed. The list is read by position, so its size must not exceed
		// missileUpgrades.
		for(int i = 0; i < save.missileUpgradesSave.size(); i++) {
			WeaponUpgrade.WeaponUpgradeSave upgradeSave = save.missileUpgradesSave.get(i);
			if(upgradeSave.isFlying) {
				missileUpgrades[i].launch(upgradeSave.x, upgradeSave.y, WEAPON_UPGRADE_SPEED_X);
			}
		}

	}

	@Override
	public GameTag getTag() {
		return GameTag.INVADERS;
	}

	/**
	 * Called from the level bar's fill listener. The bonus from getLevelUpPoints is computed for
	 * the new level, shown and added to the score, then the bar is emptied for the next level.
	 */
	private void onNextLevel() {
		level++;

		final int pointsEarnedForLevelUp = getLevelUpPoints(level);
		showLevelUpText(pointsEarnedForLevelUp);
		score += pointsEarnedForLevelUp;
		setScore();

		levelText.setText(level);
		levelIndicator.setProgress(0);
	}

	/**
	 * Starts a round: fills the texts, resets per-question counters, launches all ships and paces
	 * point decay. answered is cleared only at the end, after every ship has been launched.
	 */
	private void showNextQuestion() {
		currentQuestion = getQuestion();

		questionText.setText(currentQuestion.getQuestion());

		// set answer shuffled texts
		List<String> answers = currentQuestion.getShuffledAnswers();
		// Needs at least four shuffled answers. If several answers equal the correct one, the last
		// matching line becomes correctLineNumber.
		for(int i = 0; i < LINES_COUNT; i++) {
			if(answers.get(i).equals(currentQuestion.getCorrectAnswer())) {
				correctLineNumber = i;
			}

			enemySpaceships[i].getAnswerText().setColor(DEFAULT_ANSWER_TEXT_COLOR);
			enemySpaceships[i].getAnswerText().setText(answers.get(i));
		}

		eliminatedShipsCount = 0;

		points = getMaxPointsForLevel(level);
		setPoints();
		playSound(flyEnemySound);

		// Pending hide timers from the previous round are cleared on the update thread, where the
		// scene's update handlers run.
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				unregisterEnemyHideHandlers();
			}
		});

		travelTimes.clear();

		// Computed after all answer texts are set, since it depends on their widths.
		final float syncCenterX = findAnswerSyncCenterX();
		final float enemyShipsVelocityX = getEnemyShipsVelocityXForLevel(level);

		for(EnemySpaceship enemySpaceship : enemySpaceships) {
			hideEnemyLaser(enemySpaceship);

			// All ships get the same sync centre, entry speed and drift speed. thrust returns each
			// ship's travel time, collected for the decay pacing below.
			float travelTime = enemySpaceship.thrust(syncCenterX, Math.max(ENEMY_SPACESHIP_THRUST_SPEED_X, 30.0f + enemyShipsVelocityX), enemyShipsVelocityX,
					440f, 280f,
					getEnemiesTravelEndX());
			travelTimes.add(travelTime);

			// Each ship takes a random look from the 4-tile enemy sheet.
			enemySpaceship.setCurrentTileIndex(random.nextInt(enemySpaceship.getTileCount()));
		}

		// Points decay from the level maximum toward the minimum over the slowest ship's travel.
		// Example: slowest travel 30 s, maximum 10, minimum 4: one point is lost every 30 / 6 = 5
		// s, reaching 4 as the slowest ship finishes.
		float maxTravelTime = Collections.max(travelTimes);
		float intervalPerPoint = maxTravelTime / (getMaxPointsForLevel(level) - getMinPointsForLevel(level));
		decreasingPointsTimerHandler.setTimerSeconds(intervalPerPoint);
		decreasingPointsTimerHandler.reset();

		answered = false;
	}

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, ITouchArea pTouchArea, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		// Every branch returns true, so each touch is reported as handled.
		switch(pSceneTouchEvent.getAction()) {
			case TouchEvent.ACTION_OUTSIDE:
			case TouchEvent.ACTION_UP:
				if(pTouchArea == hudDirDown.getTouchArea() || pTouchArea == hudDirUp.getTouchArea()) {
					playerSpaceship.stopMoving();
				}
				
				return true;
			// A down touch on the crosshair shoots and then falls through to the move handling,
			// which also makes a press on an arrow start moving at once.
			case TouchEvent.ACTION_DOWN:
				if(pTouchArea == hudCrosshair.getTouchArea()) {
					shootPlayerMissile();
				}
				// fall through to handle movement
			case TouchEvent.ACTION_MOVE:
				// The arrows move the ship while pressed or dragged over; a down or move touch on
				// the background rectangle stops it.
				if(pTouchArea == hudDirDown.getTouchArea()) {
					playerSpaceship.moveDown();
					return true;
				}

				if(pTouchArea == hudDirUp.getTouchArea()) {
					playerSpaceship.moveUp();
					return true;
				}
				
				if(pTouchArea == dummyBackgroundRectangle) {
					playerSpaceship.stopMoving();
				}

				break;
			default:
				break;
		}

		return true;
	}

	private void registerNextQuestionTimerHandler(float timeout) {
		// One-shot. The field is overwritten, so clean and onGameLost always cancel the most
		// recent pending question.
		nextQuestionTimerHandler = new TimerHandler(timeout, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				showNextQuestion();
			}
		});
		gameScene.registerUpdateHandler(nextQuestionTimerHandler);
	}

	private void registerEnemyHideHandler(IUpdateHandler enemyHideHandler) {
		// Kept in the set as well as registered, so unregisterEnemyHideHandlers can cancel it
		// later.
		enemiesHideHandlers.add(enemyHideHandler);
		gameScene.registerUpdateHandler(enemyHideHandler);
	}

	private void onLostLife() {
		playSound(hitSound);
		mainActivity.vibrate();

		// God mode is set before anything else, so the per-frame laser check and the missile
		// callbacks cannot take another life during the same contact.
		playerSpaceship.setGodMode(true);

		// Lives never go below 0; the life bar mirrors the count.
		lifesRemaining = Math.max(lifesRemaining - 1, 0);
		lifeIndicator.setProgress(lifesRemaining);

		// Losing a life also drops the weapon back to the basic missile.
		currentPlayerMissileNumber = 0;

		playerSpaceship.onHit(PLAYER_HIT_ANIMATION_DURATION, PLAYER_FADING_SECONDS);

		// God mode ends after 4 s. onLostLife is only reached with god mode off, and it stays on
		// until this timer fires or clean cancels it, so only one such timer is pending at a time.
		playerGodModeTimerHandler = new TimerHandler(4f, new ITimerCallback() {

			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				playerSpaceship.setGodMode(false);
			}
		});
		gameScene.registerUpdateHandler(playerGodModeTimerHandler);

		// Losing the last life ends the game with user points updated and the last question
		// revealed.
		if(isGameLost()) {
			onGameLost(true, true);
		}
	}

	private void launchFlyingWeapon() {
		// Offers the next tier only: nothing is launched at the top tier (2) or while that upgrade
		// is already flying.
		if(currentPlayerMissileNumber < (missileUpgrades.length - 1) && random.nextFloat() < 1) {
			if(!missileUpgrades[currentPlayerMissileNumber + 1].isFlying()) {
				WeaponUpgrade upgrade = missileUpgrades[currentPlayerMissileNumber + 1];
				// Spawns at the right camera edge at a random y that keeps the upgrade inside the
				// band; with a 30 px upgrade, y falls in [43, 277).
				upgrade.launch(PausableGameActivity.CAMERA_WIDTH, random.nextFloat() * (LINES_BOTTOM - LINES_TOP - upgrade.getHeight()) + LINES_TOP, WEAPON_UPGRADE_SPEED_X);
			}
		}
	}

	/**
	 * Beam and sound are paired by line id; hideEnemyLaser undoes both.
	 */
	private void fireEnemyLaser(EnemySpaceship enemySpaceship) {
		enemySpaceship.fireLaser();
		playSound(laserSounds[enemySpaceship.getLineId()]);
	}

	private void hideEnemyLaser(EnemySpaceship enemySpaceship) {
		enemySpaceship.hideLaser();
		stopSound(laserSounds[enemySpaceship.getLineId()]);
	}

	private void onEnemyMissileHit(float x, float y) {
		// The sprite is a child of the ship, so the scene point is shifted by the ship's position
		// and by half the sprite size to centre the explosion on it.
		enemyMissileHit.setPosition(x - enemyMissileHit.getWidth() / 2 - playerSpaceship.getX(), y - enemyMissileHit.getHeight() / 2 - playerSpaceship.getY());
		enemyMissileHit.setCurrentTileIndex(0);

		// Plays the 7-frame hit animation once at 50 ms per frame (350 ms), visible only while it
		// runs.
		enemyMissileHit.animate(50, false, new AnimatedSprite.IAnimationListener() {

			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
				pAnimatedSprite.setVisible(true);
			}

			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
			}

			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
			}

			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				pAnimatedSprite.setVisible(false);
			}
		});

	}

	private void afterAnswered(boolean correct) {
		// The correct answer turns green whether the player hit it or not.
		enemySpaceships[correctLineNumber].getAnswerText().setColor(GOOD_ANSWER_TEXT_COLOR);

		final float levelBarGain = getLevelProgressGain();

		// A correct answer that is about to fill the level bar gets no combo gain; a wrong answer
		// always goes through updateCombo. Example: progress 6, gain 1, maximum 7: 6 + 1 < 7
		// fails, so the combo gain is skipped.
		if(!correct || levelIndicator.getProgress() + levelBarGain < levelIndicator.getMaxProgress()) {
			int scoreGain = updateCombo(correct, points, getMaxPointsForLevel(level));
			score += scoreGain;
			setScore();
		}

		// A correct answer advances both bars (the level bar may trigger onNextLevel), banks the
		// remaining points, shows them next to the correct ship, may launch an upgrade and records
		// a correct repetition.
		if(correct) {
			expIndicator.changeProgress(getExtraGameProgressGain());
			levelIndicator.changeProgress(levelBarGain);
			score += points;
			setScore();
			showPointsText(points, enemySpaceships[correctLineNumber]);
			launchFlyingWeapon();
			updateRepetitionInDB(currentQuestion, true);
		} else {
			// A failure zeroes the displayed points and records a failed repetition.
			points = 0;
			setPoints();
			updateRepetitionInDB(currentQuestion, false);
		}
	}

	private void onAnswer(final int answerLineId, boolean playSounds) {
		// Once answered, later hits, checkpoints or end-of-line calls for the same round do
		// nothing.
		if(answered)
			return;

		boolean correct = answerLineId == correctLineNumber;
		// Only a hit on the correct line ends the round as a success.
		if(correct) {
			answered = true;

			playSound(successSound);
			// Every ship stops and drops its laser; the correct one uses the hit disappearance,
			// and the rest still on screen leave with their hide animation.
			for(EnemySpaceship enemySpaceship : enemySpaceships) {
				enemySpaceship.stop();
				hideEnemyLaser(enemySpaceship);

				if(enemySpaceship.getLineId() == correctLineNumber) {
					enemySpaceship.hideWhenHit();
				} else if(!enemySpaceship.isHidden()) {
					enemySpaceship.hideWithAnimation();
				}
			}
			afterAnswered(true);

			// A filled EXP bar turns this success into an extra game: the bar is emptied, the
			// extra game is launched with the level's bonus, and the bonus is added to the score.
			// No next question is scheduled on this path.
			if(launchExtraGame) {
				expIndicator.setProgress(0);
				launchExtraGame = false;

				int pointsGain = getExtraGamePointsForLevel(level);
				launchExtraGameDelayed(pointsGain);

				score += pointsGain;
				setScore();
			} else {
				// Otherwise the next question follows after 1.5 s, since correct is true in this
				// branch.
				registerNextQuestionTimerHandler(correct ? 1.5f : 2f);
			}
		} else {
			// A line counts as eliminated only if its ship was not already hit, so shooting a
			// lasered ship again does not count twice; line −1 never counts.
			if(answerLineId >= 0 && !enemySpaceships[answerLineId].isHit()) {
				eliminatedShipsCount++;
			}
			// Any wrong outcome breaks the combo.
			resetCombo();

			// The penalty applies only to the player's own shots at a live wrong ship, not to
			// checkpoint eliminations. With integer division a maximum of 7 gives −7 / 2 = −3, and
			// the score never drops below 0.
			if(answerLineId >= 0 && playSounds && !enemySpaceships[answerLineId].isHit()) {
				playSound(failSound);
				final int gain = -getMaxPointsForLevel(level) / 2;
				score = Math.max(score + gain, 0);
				setScore();
				showPointsText(gain, enemySpaceships[answerLineId]);
			}

			// Up to two eliminations each laser one wrong ship and remove it after 3 s. A third
			// elimination, or line −1, ends the round: answered is set and every ship not yet hit,
			// including that third wrong one, fires at the player.
			if(eliminatedShipsCount <= 2 && answerLineId >= 0) {
				if(!enemySpaceships[answerLineId].isHit()) {
					enemySpaceships[answerLineId].setHit(true);
					fireEnemyLaser(enemySpaceships[answerLineId]);

					registerEnemyHideHandler(new TimerHandler(3, new ITimerCallback() {
						@Override
						public void onTimePassed(TimerHandler pTimerHandler) {
							hideEnemyLaser(enemySpaceships[answerLineId]);
							enemySpaceships[answerLineId].hideWithAnimation();
						}
					}));
				}
			} else {
				answered = true;
				killPlayerWithLasers();
			}

			// answered is true here only on the laser path, so only that path scores the failure.
			if(answered) {
				afterAnswered(false);
			}
		}
	}

	private void killPlayerWithLasers() {
		// Ships not yet hit fire and are kept for the closing move; ships already hit are hidden
		// after 1 s.
		final List<EnemySpaceship> enemiesToMove = new ArrayList<EnemySpaceship>();
		final List<EnemySpaceship> enemiesToHide = new ArrayList<EnemySpaceship>();

		for(EnemySpaceship spaceship : enemySpaceships) {
			if(!spaceship.isHit()) {
				spaceship.setHit(true);
				fireEnemyLaser(spaceship);
				enemiesToMove.add(spaceship);
			} else {
				enemiesToHide.add(spaceship);
			}
		}

		// After 1 s: hide the hit ships, move up to two firing ships, then schedule the next
		// question once their moves finish, unless the game is lost.
		registerEnemyHideHandler(new TimerHandler(1, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				for(EnemySpaceship enemy : enemiesToHide) {
					hideEnemyLaser(enemy);
					enemy.hide();
				}

				float timeout = 1f;
				final float playerY = playerSpaceship.getY();

				// Only the first two firing ships close in. The list keeps array order and lines
				// run top to bottom, so entry 0 is the upper one.
				if(enemiesToMove.size() >= 2) {
					EnemySpaceship enemySpaceshipAbove = enemiesToMove.get(0);
					EnemySpaceship enemySpaceshipBelow = enemiesToMove.get(1);
					float desiredEnemy0Y, desiredEnemy1Y;
					final float spacing = 4f;

					// When the lower ship's top is at or above the player's, both are stacked
					// against the band's bottom; the next branch stacks them from the band's top
					// when the upper ship's top is at or below the player's. Either way they end 4
					// px apart.
					if(enemySpaceshipBelow.getY() <= playerY) {
						desiredEnemy1Y = LINES_BOTTOM - enemySpaceshipBelow.getHeightScaled();
						desiredEnemy0Y = desiredEnemy1Y - spacing - enemySpaceshipAbove.getHeightScaled();
					} else if(enemySpaceshipAbove.getY() >= playerY) {
						desiredEnemy0Y = LINES_TOP;
						desiredEnemy1Y = desiredEnemy0Y + spacing + enemySpaceshipAbove.getHeightScaled();
					} else {
						// Otherwise both close on the middle of the gap between them. Example:
						// upper at y 100 with height 50, lower at y 200: the gap is 50, middleY =
						// 200 − 25 = 175, and the targets are 123 and 177, leaving 4 px between
						// them.
						final float middleY = enemySpaceshipBelow.getY() - (enemySpaceshipBelow.getY() -
								enemySpaceshipAbove.getY() - enemySpaceshipAbove.getHeightScaled()) / 2;
						final float offset = spacing / 2;
						desiredEnemy0Y = middleY - offset - enemySpaceshipAbove.getHeightScaled();
						desiredEnemy1Y = middleY + offset;

					}

					// The next question waits 1 s plus the larger of the two values returned by
					// the vertical moves.
					timeout += Math.max(enemySpaceshipAbove.moveVertically(desiredEnemy0Y, ENEMY_SPACESHIP_VERTICAL_MOVE_SPEED_Y),
							enemySpaceshipBelow.moveVertically(desiredEnemy1Y, ENEMY_SPACESHIP_VERTICAL_MOVE_SPEED_Y));
				}

				// Skipped when the laser volley has already ended the game.
				if(!isGameLost()) {
					InvadersActivity.this.registerNextQuestionTimerHandler(timeout);
				}
			}
		}));
	}

	private void showPointsText(int pointsValue, EnemySpaceship enemySpaceship) {
		// Floating points appear 20 px right of the ship and 20 px below its top.
		float x = enemySpaceship.getX() + enemySpaceship.getWidth() + 20;
		float y = enemySpaceship.getY() + 20;
		pointTextsPool.showPointsText(x, y, pointsValue);
	}

	private float getEnemiesTravelEndX() {
		// End x of the enemies' travel: player texture width + 20, plus the laser start tile width
		// − 10. Example: a 100 px ship and a 40 px tile give 150.
		return (playerSpaceshipTextureRegion.getWidth() + 20 + laserBeamStartTextureRegion.getWidth(0) - 10);
	}

	private float findAnswerSyncCenterX() {
		// Finds the widest answer text of the round; the sync centre keeps it 10 px inside the
		// right camera edge, so a 120 px text gives a centre at CAMERA_WIDTH − 70.
		float maxWidth = 0;
		for(EnemySpaceship enemySpaceship : enemySpaceships) {
			maxWidth = Math.max(maxWidth, enemySpaceship.getAnswerText().getWidthScaled());
		}

		return PausableGameActivity.CAMERA_WIDTH - (maxWidth / 2) - 10;
	}

	private void shootPlayerMissile() {
		// No shots while the cooldown runs or after the round is resolved.
		if(isShootingBlocked || answered) {
			return;
		}

		isShootingBlocked = true;

		playSound(shootSound);
		// The missile is taken from the current tier's pool now but launched only when the 5-frame
		// muzzle animation ends, at 30 ms per frame (150 ms later).
		final Weapon weapon = playerMissilePools[currentPlayerMissileNumber].obtainPoolItem();

		final AnimatedSprite sprite = playerMissileShootAnimations[currentPlayerMissileNumber];

		// Ship-local position: a quarter of the muzzle sprite overlaps the ship's nose, centred
		// vertically.
		sprite.setPosition(playerSpaceship.getWidth() - sprite.getWidth() * 0.25f, playerSpaceship.getHeight() / 2 - sprite.getHeight() / 2);
		sprite.animate(30, false, new AnimatedSprite.IAnimationListener() {

			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
				pAnimatedSprite.setVisible(true);
			}

			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
			}

			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
			}

			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				playerSpaceship.shoot(weapon, PLAYER_MISSILE_VELOCITY_X);
				pAnimatedSprite.setVisible(false);
			}
		});

		// The cooldown starts at the shot, not when the missile actually launches.
		shootingBlockedTimerHandler = new TimerHandler(SHOOTING_BLOCKED_TIME_SEC, new ITimerCallback() {

			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				isShootingBlocked = false;
			}
		});
		gameScene.registerUpdateHandler(shootingBlockedTimerHandler);
	}

	@Override
	protected boolean isGameLost() {
		// The game is lost once no lives remain.
		return lifesRemaining <= 0;
	}

	private void onGameLost(final boolean updateUserPoints, boolean showLastQuestion) {
		// A pending next question is cancelled, so no new round starts behind the result dialog.
		gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);

		// With the question still open, the round is resolved visually: wrong ships still shown
		// stop and disappear with their lasers off, and the correct ship stops with its answer in
		// green.
		if(showLastQuestion && !answered) {
			answered = true;
			for(int i = 0; i < enemySpaceships.length; i++) {
				if(i != correctLineNumber && !enemySpaceships[i].isHidden()) {
					enemySpaceships[i].stop();
					enemySpaceships[i].hideWhenHit();
					hideEnemyLaser(enemySpaceships[i]);
				}
			}

			enemySpaceships[correctLineNumber].stop();
			enemySpaceships[correctLineNumber].getAnswerText().setColor(GOOD_ANSWER_TEXT_COLOR);
		}

		// From onLostLife the result dialog is shown with a delay; from start, where the game was
		// already lost, it is posted straight to the update thread.
		if(showLastQuestion) {
			showResultDialogDelayed(score, updateUserPoints);
		} else {
			mainActivity.runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					showResultDialog(score, updateUserPoints);
				}
			});
		}
	}

	@Override
	protected List<Runnable> getTutorialConfigs() {
		// Two tutorial steps, run in order; the second points arrows at the up button and the
		// crosshair using their current positions.
		List<Runnable> configs = new ArrayList<Runnable>();

		configs.add(new Runnable() {
			@Override
			public void run() {
				mainActivity.getTutorial()
						.clean()
						.setDialogPosition(400, 170)
						.setText(mainActivity.getString("tutorial_invaders0"))
						.setArrowPos(0, 430, 393, 45);
			}

		});

		configs.add(new Runnable() {
			@Override
			public void run() {
				mainActivity.getTutorial()
						.clean()
						.setDialogPosition(400, 170)
						.setText(mainActivity.getString("tutorial_invaders1"))
						.setArrowPos(0, hudDirUp.getX() + 60, hudDirUp.getY() - 25, 300)
						.setArrowPos(1, hudCrosshair.getX(), hudCrosshair.getY() - 25, 225);
			}

		});

		return configs;
	}

	@Override
	protected BaseAudioEntity[] getSounds() {
		// The superclass sounds come first, followed by every sound this game loaded, all four
		// laser instances included.
		List<BaseAudioEntity> entities = new ArrayList<BaseAudioEntity>(Arrays.asList(super.getSounds()));
		entities.addAll(Arrays.asList(shootSound, shootEnemySound, flyEnemySound, coinSound, successSound, failSound, hitSound));
		entities.addAll(Arrays.asList(laserSounds));
		return entities.toArray(new BaseAudioEntity[0]);
	}

	@Override
	public void onLanguageChanged(String pFrom, String pTo) {
		super.onLanguageChanged(pFrom, pTo);
	}
}
