/*
 * Runs a word-spelling snake game: a question is shown, and the player steers a snake over a grid
 * that has two background layers joined by a tunnel, eating letter tiles in the order of the
 * uppercased answer. A repeating timer moves the snake on each tick, and handleNewSnakePosition
 * then resolves tunnels, letters and bonuses against the head's new cell. The free-cell tracker
 * fCells is shared by the snake, the letter pool and every placement helper, so reset and
 * placement order matters. Points for the current letter drain over time. Correct letters fill a
 * level bar and an extra-game bar, and a wrong letter or a self-collision costs one of three
 * lives. save and load capture the board, snake, HUD values and flags so a session can be resumed.
 */
package com.mobile.bizo.fiszki.snake;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.DiscreteProgressBar;
import com.mobile.bizo.fiszki.LearningGameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PointTextsPool;
import com.mobile.bizo.fiszki.ProgressIndicator;
import com.mobile.bizo.fiszki.data.Question;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.debug.Debug;

public class SnakeActivity extends LearningGameActivity implements SnakeConstants, IOnSceneTouchListener {

	/**
	 * Offset of the playing area inside the scene: the object and snake sublayers sit here, touch
	 * points are shifted back by it, and point texts are shifted forward by it.
	 */
	private static final float BACKGROUND_OFFSET_X = 52f;
	private static final float BACKGROUND_OFFSET_Y = 92f;
	
	private static final float QUESTION_TEXT_CENTER_X = 145f;
	private static final float QUESTION_TEXT_CENTER_Y = 41f;
	
	private static final float SCORE_FONT_SIZE = 20f;
	private static final float QUESTION_FONT_SIZE = 40f;
	private static final float LEVEL_FONT_SIZE = 28f;
	
	private static final float LEVEL_PLACE_X = 752f;
	private static final float LEVEL_PLACE_Y = 66f;
	private static final float LEVEL_BAR_X = 757f;
	private static final float LEVEL_BAR_Y = 120f;
	private static final float EXTRA_BAR_X = 5f;
	private static final float EXTRA_BAR_Y = 136f;
	private static final float SCORE_PLACE_X = 320f;
	private static final float SCORE_PLACE_Y = 430f;
	private static final float POINTS_PLACE_X = SCORE_PLACE_X + 95f;
	
	/**
	 * Seconds to wait before the next word appears, both after a death and after a completed word.
	 */
	private static final float NEXT_WORD_DELAY_SEC = 3f;
	
	/**
	 * Seconds per game-loop tick at level 1; a smaller value means a faster snake.
	 */
	private static final float DEFAULT_SNAKE_VELOCITY = 0.4f;
	
	/**
	 * Also returned as the maximum question length, so every answer letter gets its own tile on
	 * the answer board.
	 */
	private static final int TILES_COUNT = 10;
	/**
	 * Number of per-letter success sounds, loaded as 1.ogg upward and played in rotation.
	 */
	private static final int SUCCESS_SOUND_COUNT = 13;
	
	/**
	 * Once the snake reaches this size, eating a letter no longer makes it grow.
	 */
	private static final int SNAKE_MAX_SIZE = 232;
	/**
	 * Used directly as the tile index of the four-tile lives sprite, so 3 lives show tile 3 and 0
	 * lives show tile 0.
	 */
	private static final int LIFES_COUNT = 3;
	
	/**
	 * Scene children are attached in index order, so each layer constant below is also its child
	 * index; the HUD and score layers come later and are drawn above the backgrounds.
	 */
	private static final int LAYER_COUNT = 4;
	public static final int LAYER_LOWER_BACKGROUND = 0, LAYER_UPPER_BACKGROUND = 1;
	/**
	 * Sublayer indices inside each background layer, which rely on createScene attaching the
	 * sublayers in exactly this order.
	 */
	private static final int SUBLAYER_BACKGROUND_BG = 0, SUBLAYER_BACKGROUND_OBJECTS = 1, SUBLAYER_BACKGROUND_SNAKE = 2;
	private static final int LAYER_HUD = 2, LAYER_SCORE = 3;
	
	/**
	 * Seconds a bonus that has just appeared stays on the board before hideLater removes it.
	 */
	private static final int BONUS_DURATION_TIME_SEC = 10;
	
	private BuildableBitmapTextureAtlas backgroundsTextureAtlas, objectsTextureAtlas;
	
	private TextureRegion upperBackgroundTextureRegion, lowerBackgroundTextureRegion;
	private TiledTextureRegion headTextureRegion, tailTextureRegion, bodyTextureRegion, turnTextureRegion, snakeLowerTunnelTextureRegion, snakeUpperTunnelTextureRegion, lowerTunnelTextureRegion, upperTunnelTextureRegion;
	private TextureRegion levelPlaceTextureRegion, levelBarTextureRegion, levelBarItem0TextureRegion, levelBarItem1TextureRegion, extraBarTextureRegion, extraBarItem0TextureRegion, extraBarItem1TextureRegion;
	private TiledTextureRegion tileAnimationTextureRegion, objectAnimationTextureRegion, lettersTextureRegion;
	private TextureRegion scorePlaceTextureRegion, pointsPlaceTextureRegion, pointsWrongPlaceTextureRegion;
	private TiledTextureRegion lifesTextureRegion;
	private TextureRegion tileTextureRegion, tileCoveredTextureRegion, tileUncoveredWrongTextureRegion;
	private TiledTextureRegion tileUncoveredTextureRegion; 
	private TiledTextureRegion upperRewardTextureRegion, upperPenaltyTextureRegion, lowerRewardTextureRegion, lowerPenaltyTextureRegion;
	
	private Sound  wordCompletedSound, wrongAnswerSound, coinSound, failCoinSound, tunnelSound;
	private Sound[] successSound = new Sound[SUCCESS_SOUND_COUNT];
	/**
	 * Index of the next success sound to play; it wraps modulo SUCCESS_SOUND_COUNT and is reset to
	 * 0 when a word is completed.
	 */
	private int successSoundIndex = 0;
	
	/**
	 * Maps each background layer constant to that layer's snake sublayer, which is the entity the
	 * Snake draws its parts into.
	 */
	private HashMap<Integer, IEntity> snakeLayers;
	
	private Snake snake;
	private CellObject upperTunnel, lowerTunnel;
	private CellObject upperReward, lowerReward, upperPenalty, lowerPenalty;
	/**
	 * True marks a reward and false a penalty; the value decides the sign of the points given when
	 * the head enters the bonus cell.
	 */
	private HashMap<CellObject, Boolean> bonuses = new HashMap<CellObject, Boolean>();
	private TimerHandler gameLoopTimerHandler, nextWordTimerHandler, decreasingPointsTimerHandler;
	private LetterPool letterPool;
	
	private Sprite levelPlace, levelBarPlace, extraBarPlace, pointsPlace, pointsWrongPlace, scorePlace;
	private PointTextsPool pointTextsPool;
	private AligningLimitedText levelText, pointsText, questionText;
	private ProgressIndicator levelIndicator, extraIndicator;
	private TileBoard answerBoard;
	private TiledSprite lifeIndicator;
	
	/**
	 * Suffix of the uppercased answer whose letters have not yet been put on the board; it is
	 * empty once the last letter has been placed.
	 */
	private String unshownAnswerPart;
	private int currentBackgroundLayer = LAYER_UPPER_BACKGROUND;
	private int lifesRemaining;
	private int points;
	
	/**
	 * Decoy letters in the order they were placed; the oldest one is removed first.
	 */
	private List<Letter> badLetters = new ArrayList<Letter>();
	/**
	 * Free-cell tracker for both background layers, shared with the Snake and the LetterPool.
	 */
	private FreeCells fCells = new FreeCells(new int[] { LAYER_LOWER_BACKGROUND, LAYER_UPPER_BACKGROUND });

	private Random random = new Random();
	
	/**
	 * True while the game waits for a tap after an extra game; the next tap sets the direction and
	 * resumes play.
	 */
	private boolean tapToResume;
	private boolean gameOver;
	/**
	 * Set by load when a running game was restored, so that start does not replace the restored
	 * word with a new question.
	 */
	private boolean gameRestored;
	/**
	 * Ticks of the game loop only move the snake while this is true.
	 */
	private boolean gameRunning;
	
	private Font font;
	
	public SnakeActivity(MainActivity mainActivity) {
		super(mainActivity);
	}
	
	/**
	 * Derives the tick period as 0.4 - 0.01*(level-1), floored at 0.2: level 1 gives 0.4 s, level
	 * 11 gives 0.3 s, and level 21 and above give 0.2 s. With changeTimer set, it also retimes the
	 * game loop, so gameLoopTimerHandler must already exist from createScene.
	 */
	private float getSnakeVelocity(int level, boolean changeTimer) {
		float velocity = Math.max(0.2f, DEFAULT_SNAKE_VELOCITY - (level-1)*0.01f);
		if (changeTimer)
			gameLoopTimerHandler.setTimerSeconds(velocity);
		return velocity;
	}
	
	/**
	 * Splits a sheet into a tileColumns by tileRows grid and then trims pathPadding pixels from
	 * every side of each tile. With padding 1 and 32-pixel tiles, column 2 starts at x 65 and is
	 * 30 pixels wide. Tiles are numbered row by row.
	 */
	private TiledTextureRegion loadSnakeTextures(BuildableBitmapTextureAtlas textureAtlas, String assetName, int tileColumns, int tileRows, int pathPadding) {
		TiledTextureRegion textureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(textureAtlas, assets, assetName, tileColumns, tileRows);
		float tileWidth = textureRegion.getWidth(0);
		float tileHeight = textureRegion.getHeight(0);
		int i = 0;
		float x = pathPadding, y = pathPadding;
		for(int rows = 0; rows < tileRows; rows++) {
			x = pathPadding;
			for(int columns = 0; columns < tileColumns; columns++) {
				// i is incremented here, so the next line uses i-1 to reach the same tile.
				textureRegion.setTextureSize(i++, tileWidth - 2*pathPadding, tileHeight - 2*pathPadding);
				textureRegion.setTexturePosition(i-1, x, y);
				x+= tileWidth;
			}
			y += tileHeight;
		}
		return textureRegion;
	}

	/**
	 * Uses two large atlases from the shared pool, keyed by the two layer constants: one for the
	 * backgrounds and one for all other game graphics. The atlases are built only when
	 * loadInitialAtlas is set, and super.loadResources runs last.
	 */
	@Override
	public void loadResources(boolean loadInitialAtlas) {
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/snake/");
		
		backgroundsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(LAYER_LOWER_BACKGROUND);
		objectsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(LAYER_UPPER_BACKGROUND);
		
		upperBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundsTextureAtlas, assets, "upper_background.png");
		lowerBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundsTextureAtlas, assets, "lower_background.png");

		headTextureRegion = loadSnakeTextures(objectsTextureAtlas, "head.png", 16, 3, 1);
		tailTextureRegion = loadSnakeTextures(objectsTextureAtlas, "tail.png", 4, 2, 1);
		bodyTextureRegion = loadSnakeTextures(objectsTextureAtlas, "body.png", 4, 2, 1);
		turnTextureRegion = loadSnakeTextures(objectsTextureAtlas, "turn.png", 4, 2, 1);
		snakeLowerTunnelTextureRegion = loadSnakeTextures(objectsTextureAtlas, "snake_lower_tunnel.png", 4, 2, 1);
		snakeUpperTunnelTextureRegion = loadSnakeTextures(objectsTextureAtlas, "snake_upper_tunnel.png", 4, 2, 1);
		
		lowerTunnelTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_lower_tunnel.png", 1, 1);
		upperTunnelTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_upper_tunnel.png", 1, 1);
		
		levelPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "level_place.png");
		levelBarTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "level_bar.png");
		levelBarItem0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "level_bar_item0.png");
		levelBarItem1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "level_bar_item1.png");
		extraBarTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "extra_bar.png");
		extraBarItem0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "extra_bar_item0.png");
		extraBarItem1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "extra_bar_item1.png");
		scorePlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "score.png");
		pointsPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "points.png");
		pointsWrongPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "points_wrong.png");
		lifesTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "lifes.png", 4, 1);
		tileTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "tile.png");
		tileCoveredTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "tile_covered.png");
		tileUncoveredTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "tile_uncovered.png", 1, 1);
		tileUncoveredWrongTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(objectsTextureAtlas, assets, "tile_uncovered_wrong.png");
		tileAnimationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "tile_animation.png", 13, 1);
		upperRewardTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_upper_reward.png", 1, 1);
		upperPenaltyTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_upper_penalty.png", 1, 1);
		lowerRewardTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_lower_reward.png", 1, 1);
		lowerPenaltyTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_lower_penalty.png", 1, 1);
		objectAnimationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_animation.png", 10, 1);
		lettersTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(objectsTextureAtlas, assets, "board_letters.png", 4, 1);
		
		try {
			if(loadInitialAtlas) {
				// A failed build is only logged, so loading goes on with regions that may be
				// missing from the texture.
				backgroundsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
				objectsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
			}
		} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
			Debug.e(e);
		}
		
		SoundFactory.setAssetBasePath("sfx/snake/");
        try {
    		wordCompletedSound = SoundFactory.createSoundFromAsset(this.mainActivity.getSoundManager(), this.mainActivity, "success.ogg");	
    		wrongAnswerSound = SoundFactory.createSoundFromAsset(this.mainActivity.getSoundManager(), this.mainActivity, "fail.ogg");
    		coinSound = SoundFactory.createSoundFromAsset(this.mainActivity.getSoundManager(), this.mainActivity, "146723__fins__coin-object.ogg");
    		failCoinSound = SoundFactory.createSoundFromAsset(this.mainActivity.getSoundManager(), this.mainActivity, "151309__tcpp__beep1-resonant-error-beep.ogg");
    		tunnelSound = SoundFactory.createSoundFromAsset(this.mainActivity.getSoundManager(), this.mainActivity, "nora.ogg");
    		for (int i=0; i<SUCCESS_SOUND_COUNT; i++) {
    			successSound[i] = SoundFactory.createSoundFromAsset(this.mainActivity.getSoundManager(), this.mainActivity, (i+1)+".ogg");
    			successSound[i].setVolume(0.9f);
    		}
        } catch (final IOException e) {
                Debug.e(e);
        }
		
		super.loadResources(loadInitialAtlas);
	}

	@Override
	public Scene createScene() {
		// Builds the scene from index-ordered children: four top layers, then for each background
		// layer a background sprite, an object sublayer and a snake sublayer, and finally the HUD.
		// The object and snake sublayers carry the playing-area offset, so cell positions are
		// relative to the board.
		gameScene = new Scene();
		gameScene.setBackgroundEnabled(false);
		gameScene.setOnSceneTouchListener(this);
		
		for(int i = 0; i < LAYER_COUNT; i++) {
			gameScene.attachChild(new Entity());	
		}
		
		// LAYER_LOWER_BACKGROUND
		// SUBLAYER_BACKGROUND_BG
		gameScene.getChildByIndex(LAYER_LOWER_BACKGROUND).attachChild(new Entity());
		gameScene.getChildByIndex(LAYER_LOWER_BACKGROUND).getChildByIndex(SUBLAYER_BACKGROUND_BG).attachChild(new Sprite(0f, 0f, lowerBackgroundTextureRegion, vboManager));
		// SUBLAYER_BACKGROUND_OBJECTS
		gameScene.getChildByIndex(LAYER_LOWER_BACKGROUND).attachChild(new Entity(BACKGROUND_OFFSET_X, BACKGROUND_OFFSET_Y)); // empty layer for objects
		// SUBLAYER_BACKGROUND_SNAKE
		gameScene.getChildByIndex(LAYER_LOWER_BACKGROUND).attachChild(new Entity(BACKGROUND_OFFSET_X, BACKGROUND_OFFSET_Y)); // empty layer for snake
		
		// LAYER_UPPER_BACKGROUND
		// SUBLAYER_BACKGROUND_BG
		gameScene.getChildByIndex(LAYER_UPPER_BACKGROUND).attachChild(new Entity());
		gameScene.getChildByIndex(LAYER_UPPER_BACKGROUND).getChildByIndex(SUBLAYER_BACKGROUND_BG).attachChild(new Sprite(0f, 0f, upperBackgroundTextureRegion, vboManager));
		// SUBLAYER_BACKGROUND_OBJECTS
		gameScene.getChildByIndex(LAYER_UPPER_BACKGROUND).attachChild(new Entity(BACKGROUND_OFFSET_X, BACKGROUND_OFFSET_Y)); // empty layer for objects
		// SUBLAYER_BACKGROUND_SNAKE
		gameScene.getChildByIndex(LAYER_UPPER_BACKGROUND).attachChild(new Entity(BACKGROUND_OFFSET_X, BACKGROUND_OFFSET_Y)); // empty layer for snake
		
		font = mainActivity.getFont();
		
		// This map has to exist before the Snake is constructed, because the Snake draws its parts
		// into these sublayers.
		snakeLayers = new HashMap<Integer, IEntity>();
		snakeLayers.put(LAYER_LOWER_BACKGROUND, gameScene.getChildByIndex(LAYER_LOWER_BACKGROUND).getChildByIndex(SUBLAYER_BACKGROUND_SNAKE));
		snakeLayers.put(LAYER_UPPER_BACKGROUND, gameScene.getChildByIndex(LAYER_UPPER_BACKGROUND).getChildByIndex(SUBLAYER_BACKGROUND_SNAKE));
		
		// The snake starts heading right on the current background layer and records the cells it
		// occupies in the shared fCells.
		snake = new Snake(Direction.RIGHT, 8, 4, snakeLayers, currentBackgroundLayer, headTextureRegion, bodyTextureRegion, tailTextureRegion, turnTextureRegion, snakeLowerTunnelTextureRegion, snakeUpperTunnelTextureRegion, vboManager, fCells);
		// The game loop ticks once per velocity period. While the game runs, it moves the snake
		// and then resolves the new head cell. A collision with itself ends in a death that does
		// not count as a wrong answer.
		gameLoopTimerHandler = new TimerHandler(DEFAULT_SNAKE_VELOCITY, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(gameRunning) {
					try {
						snake.move();
						handleNewSnakePosition();
					} catch (SnakeSuicideException e) {
						onSnakeDeath(false);
					}
				}
			}
		});
		gameScene.registerUpdateHandler(gameLoopTimerHandler);
		
		// The tunnels and bonuses are created at cell 0,0 and only get real positions in
		// resetBoard, load or bonus placement.
		lowerTunnel = new CellObject(0, 0, LAYER_LOWER_BACKGROUND, lowerTunnelTextureRegion, null, vboManager);
		upperTunnel = new CellObject(0, 0, LAYER_UPPER_BACKGROUND, upperTunnelTextureRegion, null, vboManager);
		upperReward = new CellObject(0, 0, LAYER_UPPER_BACKGROUND, upperRewardTextureRegion, objectAnimationTextureRegion, vboManager);
		upperPenalty = new CellObject(0, 0, LAYER_UPPER_BACKGROUND, upperPenaltyTextureRegion, objectAnimationTextureRegion, vboManager);
		lowerReward = new CellObject(0, 0, LAYER_LOWER_BACKGROUND, lowerRewardTextureRegion, objectAnimationTextureRegion, vboManager);
		lowerPenalty = new CellObject(0, 0, LAYER_LOWER_BACKGROUND, lowerPenaltyTextureRegion, objectAnimationTextureRegion, vboManager);
		// Two rewards and two penalties, one of each on each background layer.
		bonuses.put(upperReward, true);
		bonuses.put(upperPenalty, false);
		bonuses.put(lowerReward, true);
		bonuses.put(lowerPenalty, false);
		
		letterPool = new LetterPool(lettersTextureRegion, tileAnimationTextureRegion, font, vboManager, fCells);
		// Twenty letters are allocated up front so the pool does not have to create them during
		// play.
		letterPool.batchAllocatePoolItems(20);
		
		levelPlace = new Sprite(LEVEL_PLACE_X, LEVEL_PLACE_Y, levelPlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelPlace);
		
		levelText = new AligningLimitedText(LEVEL_PLACE_X+0.55f*levelPlace.getWidth(), LEVEL_PLACE_Y+0.45f*levelPlace.getHeight(), font, 0.7f, " ", 5, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		levelText.setMaxWidth(0.90f * levelPlace.getWidth());
		levelText.setMaxHeight(0.90f * levelPlace.getHeight());
		
		levelText.setColor(0.196f, 0.098f, 0.11f, 1f);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelText);
		
		float windowRatioY = mainActivity.getHeightRatio();

		levelBarPlace = new Sprite(LEVEL_BAR_X, LEVEL_BAR_Y, levelBarTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelBarPlace);
		
		float levelBarHeight = levelBarItem0TextureRegion.getHeight() + 1f;
		// The fourth value is the item height reduced to a whole multiple of the screen height
		// ratio; for example, 21 with a ratio of 2 gives 20. The bar has 12 items and is flipped
		// vertically.
		DiscreteProgressBar levelIndicatorSprite = new DiscreteProgressBar(LEVEL_BAR_X + levelBarPlace.getWidth() * 0.3f, LEVEL_BAR_Y + levelBarPlace.getHeight() * 0.04f, 0f, levelBarHeight - levelBarHeight % windowRatioY, 12, new TextureRegion[] { levelBarItem0TextureRegion, levelBarItem1TextureRegion }, null, vboManager);
		levelIndicatorSprite.setFlippedVertical(true);
		levelIndicator = new ProgressIndicator(levelIndicatorSprite, engine, gameScene);
		// Filling the level bar raises the level and resets the bar to empty in onNextLevel.
		levelIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			@Override
			public void onProgressChanged(float progress) { }
			
			@Override
			public void onProgressFilled() {
				onNextLevel();
			}
		});
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelIndicatorSprite);

		extraBarPlace = new Sprite(EXTRA_BAR_X, EXTRA_BAR_Y, extraBarTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(extraBarPlace);
		
		// extraBarHeight is one pixel less than the item image, so neighbouring items overlap by a
		// pixel.
		float extraBarHeight = extraBarItem0TextureRegion.getHeight() - 1f;
		// Starting 11 item heights below EXTRA_BAR_Y with a step of -extraBarHeight puts the last
		// of the 12 steps back at EXTRA_BAR_Y.
		DiscreteProgressBar extraIndicatorSprite = new DiscreteProgressBar(EXTRA_BAR_X, EXTRA_BAR_Y + extraBarHeight * 11f, 0f, -extraBarHeight, 12, new TextureRegion[] { extraBarItem1TextureRegion, extraBarItem0TextureRegion }, null, vboManager);
		extraIndicator = new ProgressIndicator(extraIndicatorSprite, engine, gameScene);
		extraIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			@Override
			public void onProgressChanged(float progress) { }
			
			@Override
			public void onProgressFilled() {
				// Filling the extra bar only sets a flag. The extra game starts when the current
				// word is completed in handleNewSnakePosition.
				launchExtraGame = true;
			}
		});
		extraIndicator.setChangingRate(getExtraGameProgressLossPerSecond()/10f, 0.1f);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(extraIndicatorSprite);
		
		scorePlace = new Sprite(SCORE_PLACE_X, SCORE_PLACE_Y, scorePlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(scorePlace);
		
		scoreText = new AligningLimitedText(scorePlace.getX()+scorePlace.getWidth()*0.45f,scorePlace.getY()+scorePlace.getHeight()/2f, mainActivity.getFont(), 0.5f, " ", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(scoreText);
		
		pointsPlace = new Sprite(POINTS_PLACE_X, SCORE_PLACE_Y, pointsPlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(pointsPlace);
		
		// Shares its position with pointsPlace, so showing it overlays the normal points
		// background after a wrong answer.
		pointsWrongPlace = new Sprite(POINTS_PLACE_X, SCORE_PLACE_Y, pointsWrongPlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(pointsWrongPlace);
		
		pointsText = new AligningLimitedText(pointsPlace.getX()+pointsPlace.getWidth()*0.55f, pointsPlace.getY()+pointsPlace.getHeight()/2f, mainActivity.getFont(), 0.5f, " ",  5, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(pointsText);
		
		lifeIndicator = new TiledSprite(3f, 84f, lifesTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(lifeIndicator);
		
		questionText = new AligningLimitedText(QUESTION_TEXT_CENTER_X, QUESTION_TEXT_CENTER_Y, mainActivity.getFont(), 1f, " ", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		questionText.setMaxWidth(260f);
		questionText.setHeight(50f);
		
		questionText.setColor(1f, 0.98f, 0.675f, 1f);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(questionText);
		
		answerBoard = new TileBoard(310f, 16f, tileTextureRegion.getWidth() - 2f, TILES_COUNT, tileTextureRegion, tileCoveredTextureRegion, tileUncoveredTextureRegion, tileUncoveredWrongTextureRegion, tileAnimationTextureRegion, font, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(answerBoard);
		
		// Floating point texts go on the score layer, which is attached last and so is drawn above
		// the HUD.
		pointTextsPool = new PointTextsPool(gameScene.getChildByIndex(LAYER_SCORE), font, 0.7f, vboManager, mainActivity);
		return gameScene;
	}
	
	/**
	 * This game reuses the quiz music track instead of having its own file.
	 */
	@Override
	protected String getMusicFilename() {
		return GameTag.QUIZ.toString().toLowerCase(Locale.US) + ".ogg";
	}
	
	/**
	 * A lost game goes straight to the result dialog without saving. A fresh start shows the first
	 * question and starts the snake. A restored game keeps what load set up. gameRestored is then
	 * cleared, so later starts behave as fresh ones.
	 */
	@Override
	public void start() {
		super.start();
		if(isGameLost()) {
			onGameOver(false, false);
		} 
		else if(!gameRestored) {
			showNextQuestion();
			gameRunning = true;
		}
		
		gameRestored = false;
	}
	
	/**
	 * After an extra game, the snake stays still until a tap. onSceneTouchEvent then picks the
	 * direction and shows the next question.
	 */
	@Override
	protected void resumeAfterExtraGame() {
		launchExtraGame = false;
		tapToResume = true;
		super.start();
	}
	
	/**
	 * Puts the game back to level 1 with full lives and zero points and score. The board is
	 * rebuilt with new random tunnel positions and an empty letter pool. The game loop is reset so
	 * its next tick waits a full period at the level-1 speed.
	 */
	@Override
	public void reset() {
		resetBoard(true, false);
		
		lifesRemaining = LIFES_COUNT;
		lifeIndicator.setCurrentTileIndex(lifesRemaining);
		levelIndicator.setProgress(0f);
		extraIndicator.setProgress(0f);
		
		level = 1;
		points = 0;
		score = 0;
		setLevel();
		setScore();
		setPoints();
		showPlacePoints(false, false);
		getSnakeVelocity(level, true);
		
		questionText.setText("");
		answerBoard.hide();
		
		pointTextsPool.recycleAllItems();
		
		gameRunning = false;
		gameOver = false;
		tapToResume = false;
		
		gameLoopTimerHandler.reset();
		
		super.reset();
	}
	
	/**
	 * While an extra game is being launched, both timers are left registered; otherwise the
	 * next-word and point-drain timers are removed.
	 */
	@Override
	protected void clean() {
		if(!launchExtraGame) {
			gameScene.unregisterUpdateHandler(nextWordTimerHandler);
			gameScene.unregisterUpdateHandler(decreasingPointsTimerHandler);
		}
	}
	
	@Override
	public void cleanResources() {
		super.cleanResources();

		clean();
	}

	/**
	 * Touch points are turned into board coordinates and compared with the centre of the head.
	 * While the game runs, a down touch asks for both a horizontal and a vertical turn, and
	 * Snake.setDirection decides which one applies. While waiting for a tap, only the dominant
	 * axis counts: a touch 100 px right and 20 px above the head gives RIGHT.
	 */
	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		float touchX = pSceneTouchEvent.getX() - BACKGROUND_OFFSET_X;
		float touchY = pSceneTouchEvent.getY() - BACKGROUND_OFFSET_Y;
		float snakeHeadX = snake.getHead().getX() + snake.getHead().getWidthScaled()/2f;
		float snakeHeadY = snake.getHead().getY() + snake.getHead().getHeightScaled()/2f;
		
		if(gameRunning) {
			if(pSceneTouchEvent.isActionDown()) {
				snake.setDirection(touchX<snakeHeadX?Direction.LEFT:Direction.RIGHT);
				snake.setDirection(touchY<snakeHeadY?Direction.UP:Direction.DOWN);
				return true;
			}
		}
		else if(tapToResume) {
			if(Math.abs((touchX-snakeHeadX)) > Math.abs(touchY-snakeHeadY)) {
				snake.setDirection(touchX<snakeHeadX?Direction.LEFT:Direction.RIGHT);
			}
			else {
				snake.setDirection(touchY<snakeHeadY?Direction.UP:Direction.DOWN);
			}
			
			gameRunning = true;
			tapToResume = false;
			
			// The next question is built on the engine's update thread, so the scene is not
			// changed from the touch-event thread.
			mainActivity.runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					showNextQuestion();
				}
			});
		}
			
		// Only a down touch during play is reported as handled.
		return false;
	}
	
	/**
	 * Clears the board while keeping both layers' tunnels either fixed or newly randomized. With
	 * recycleLetters, the current letters are kept: they are hidden, the cells are reset, and then
	 * they are scattered again. Without it, all letters go back to the pool. Letters are placed
	 * after the tunnels so their exclusions see the tunnels' cells.
	 */
	private void resetBoard(boolean resetTunnels, boolean recycleLetters) {
		if(recycleLetters) {
			for (Letter letter : letterPool.getUsedItems()) {
				letter.hide(fCells);
			}
		}
		else {
			letterPool.recycleAllItems();
		}
		hideBonuses();
		fCells.reset();
		snake.clear(true);
		setBackground(LAYER_UPPER_BACKGROUND);
		
		if(resetTunnels) {
			// Both tunnels always share one x,y, one on each layer. The lower one is placed with
			// markUsed true, which marks its cell used in fCells.
			placeObjectOnBoardRandomly(upperTunnel, LAYER_UPPER_BACKGROUND, false, true);
			placeObjectOnBoard(lowerTunnel, new CellObject.Cell(LAYER_LOWER_BACKGROUND, upperTunnel.getCellX(), upperTunnel.getCellY()), true, false);
		}
		else {
			// fCells.reset above cleared every cell, so tunnels that stay where they are need
			// their cells marked used again.
			fCells.setUsed(LAYER_UPPER_BACKGROUND, upperTunnel.getCellX(), upperTunnel.getCellY());
			fCells.setUsed(LAYER_LOWER_BACKGROUND, lowerTunnel.getCellX(), lowerTunnel.getCellY());
		}
		
		if(recycleLetters) {
			for (Letter letter : letterPool.getUsedItems()) {
				placeLetterOnBoardRandomly(letter, letter.getLayer(), true, true);
			}
		}
	}
	
	private void hideBonuses() {
		upperReward.hide();
		upperPenalty.hide();
		lowerReward.hide();
		lowerPenalty.hide();
	}
	
	private void setLevel() {
		levelText.setText(String.valueOf(level));
	}
	
	private void setPoints() {
		// Positive values get a plus sign: 12 shows "+12", -30 shows "-30" and 0 shows "0".
		pointsText.setText((points>0?"+":"") + points);
	}
	
	/**
	 * Starts a new word: the letters and decoys from the last word are dropped, the answer is laid
	 * out as covered tiles, up to three letters are placed at once, and the point drain restarts
	 * from the maximum. A two-letter answer places both letters straight away.
	 */
	private void showNextQuestion() {
		currentQuestion = getQuestion();
		questionText.setText(currentQuestion.getQuestion());
		
		letterPool.recycleAllItems();
		badLetters.clear();
		
		unshownAnswerPart = getCurrentQuestionText();
		answerBoard.placeWord(unshownAnswerPart);
		int firstLetters = Math.min(3, currentQuestion.getCorrectAnswer().length());
		for (int i = 0; i < firstLetters; i++) {
			showNextLetter();
		}
		
		startPointsTimer(true);
	}
	
	private String getCurrentQuestionText() {
		return currentQuestion.getCorrectAnswer().toUpperCase();
	}
	
	/**
	 * Level-up points are added to the score, the level bar empties, and the snake speeds up
	 * according to getSnakeVelocity.
	 */
	private void onNextLevel() {
		level++;
		levelText.setText(String.valueOf(level));
		int addPoints = getLevelUpPoints(level);
		showLevelUpText(addPoints);
		score += addPoints;
		setScore();
		levelIndicator.setProgress(0f);
		getSnakeVelocity(level, true);
	}
	
	private int getRandomLayer() {
		return random.nextFloat()<0.5f?LAYER_UPPER_BACKGROUND:LAYER_LOWER_BACKGROUND;
	}
	
	/**
	 * Takes the next answer letter off unshownAnswerPart and places it. When it is the last
	 * letter, it is kept off the border if the extra game is already due or will be due once the
	 * letters on the board are eaten. For example, with 3 letters in use, 1 decoy, a gain of 1,
	 * progress 10 and a maximum of 12, (3-1+1)*1+10 = 13 >= 12.
	 */
	private void showNextLetter() {
		char letterChar = unshownAnswerPart.charAt(0);
		unshownAnswerPart = unshownAnswerPart.substring(1);
		if(unshownAnswerPart.length() == 0) {
			boolean isExtraGame = ((letterPool.getUsedItems().size() - badLetters.size() +1) * getExtraGameProgressGain() + extraIndicator.getProgress() >= extraIndicator.getMaxProgress());
			showNextLetter(letterChar, launchExtraGame || isExtraGame);
		}
		else {
			showNextLetter(letterChar, false);
		}
		
		// From level 3, each real letter brings one decoy with it, and at most three decoys stay
		// on the board because the oldest is dropped first.
		if(level>2) {
			if(badLetters.size() >=3) removeNextBadLetter();
			Letter letter = showNextLetter(getRandomBadLetterChar(), false);
			badLetters.add(letter);
		}
	}
	
	/**
	 * Picks a decoy from A to Z that does not occur in a window of up to five answer letters
	 * starting three before the next unplaced one. For example, in "ELEPHANT" with "PHANT"
	 * unplaced, the window is "ELEPH". From a random start, the search steps through the alphabet
	 * with wrap-around, and it always ends because at most five letters are excluded.
	 */
	private char getRandomBadLetterChar() {
		int wordStart = Math.max(0, getCurrentQuestionText().length() - unshownAnswerPart.length() - 3);
		int wordEnd = Math.min(wordStart+5, getCurrentQuestionText().length());
		String word = getCurrentQuestionText().substring(wordStart, wordEnd);
		
		int randomIndex = random.nextInt(26);
		while(true) {
			char letterChar = (char)('A'+randomIndex);
			if(!word.contains(Character.toString(letterChar))) return letterChar;
			randomIndex = (randomIndex+1) % 26;
		}
	}
	
	/**
	 * Letters stay on the upper layer until level 5 and go to a random layer from level 6.
	 * Placement tries four ways in turn: the chosen layer with the border rule, the other layer
	 * with it, the chosen layer without it, and the other layer without it. The result of the last
	 * try is not checked, and the letter is returned either way.
	 */
	private Letter showNextLetter(char letterChar, boolean avoidBorders) {
		Letter letter = letterPool.obtainPoolItem();
		letter.setLetter(letterChar);
		
		int layer = level>5?getRandomLayer():LAYER_UPPER_BACKGROUND;
		
		if(!placeLetterOnBoardRandomly(letter, layer, true, avoidBorders) && !placeLetterOnBoardRandomly(letter, getOtherLayer(layer), true, avoidBorders) && !placeLetterOnBoardRandomly(letter, layer, true, false)) {
			placeLetterOnBoardRandomly(letter, getOtherLayer(layer), true, false);
		}
		
		return letter;
	}
	
	/**
	 * Returns false once no decoys are left, which lets a bare while loop remove every decoy.
	 */
	private boolean removeNextBadLetter() {
		if(!badLetters.isEmpty()) {
			Letter letter = badLetters.remove(0);
			letterPool.recyclePoolItem(letter);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Adds the four edge-adjacent cells on the object's layer; at the edge of the grid these
	 * coordinates can lie outside it, such as x -1.
	 */
	private void addNeighboursToExcludedCells(CellObject cell, List<CellObject.Cell> excludedCells) {
		excludedCells.add(new CellObject.Cell(cell.getLayer(), cell.getCellX()-1, cell.getCellY()));
		excludedCells.add(new CellObject.Cell(cell.getLayer(), cell.getCellX()+1, cell.getCellY()));
		excludedCells.add(new CellObject.Cell(cell.getLayer(), cell.getCellX(), cell.getCellY()-1));
		excludedCells.add(new CellObject.Cell(cell.getLayer(), cell.getCellX(), cell.getCellY()+1));
	}
	
	/**
	 * Picks a random free cell that is not in the snake's next three cells (counted with the
	 * tunnel position), not next to any letter on the board, and not on or next to either tunnel.
	 * With avoidBorders, the outer ring of the 17 by 8 grid on the target layer is also excluded:
	 * rows 0 and 7 in full and columns 0 and 16 for rows 1 to 6. The cell is not marked used here.
	 */
	private boolean placeLetterOnBoardRandomly(final Letter letter, int layer, final boolean changeVisual, boolean avoidBorders) {
		final List<CellObject.Cell> excludedCells = snake.getNextCells(3, upperTunnel.getCellX(), upperTunnel.getCellY());
		
		for(Letter pooledLetter : letterPool.getUsedItems()) {
			addNeighboursToExcludedCells(pooledLetter, excludedCells);
		}
		
		excludedCells.add(new CellObject.Cell(upperTunnel));
		addNeighboursToExcludedCells(upperTunnel, excludedCells);
		excludedCells.add(new CellObject.Cell(lowerTunnel));
		addNeighboursToExcludedCells(lowerTunnel, excludedCells);
		if(avoidBorders) {
			for(int i = 0; i<17; i++) {
				excludedCells.add(new CellObject.Cell(layer, i, 0));
				excludedCells.add(new CellObject.Cell(layer, i, 7));
			}
			for(int i = 1; i<7; i++) {
				excludedCells.add(new CellObject.Cell(layer, 0, i));
				excludedCells.add(new CellObject.Cell(layer, 16, i));
			}
		}
		
		return placeObjectOnBoard(letter, fCells.getRandomFreeCell(layer, false, excludedCells), false, changeVisual);
	}
	
	/**
	 * Uses the same rules as letter placement, but looks only two cells ahead and ignores both the
	 * letters and the border.
	 */
	private boolean placeBonusOnBoardRandomly(final CellObject bonus, int layer, boolean changeVisual) {
		final List<CellObject.Cell> excludedCells = snake.getNextCells(2, upperTunnel.getCellX(), upperTunnel.getCellY());
		
		excludedCells.add(new CellObject.Cell(upperTunnel));
		addNeighboursToExcludedCells(upperTunnel, excludedCells);
		excludedCells.add(new CellObject.Cell(lowerTunnel));
		addNeighboursToExcludedCells(lowerTunnel, excludedCells);
		
		return placeObjectOnBoard(bonus, fCells.getRandomFreeCell(layer, false, excludedCells), false, changeVisual);
	}
	
	/**
	 * Passes skipEmpty to the free-cell lookup. resetBoard uses this to place the upper tunnel.
	 */
	private boolean placeObjectOnBoardRandomly(CellObject object, int layer, boolean changeVisual, boolean skipEmpty) {
	    return placeObjectOnBoard(object, fCells.getRandomFreeCell(layer, skipEmpty), false, changeVisual);
	}

	/**
	 * A null cell means no free cell was found, so false is returned and nothing changes.
	 * Otherwise the object gets the cell and, if it is an Entity, is moved to the object sublayer
	 * of the cell's layer, so moving between layers also changes which background shows it.
	 */
	private boolean placeObjectOnBoard(CellObject object, CellObject.Cell cell, boolean markUsed, boolean changeVisual) {
		if(cell == null) return false;
		if(markUsed) fCells.setUsed(cell.layer, cell.x, cell.y);
		
		object.setCell(cell.x, cell.y, cell.layer, changeVisual);
		if(object instanceof Entity) {
			// An entity can have only one parent, so it is detached before it is attached to the
			// new sublayer.
			object.detachSelf();
			gameScene.getChildByIndex(cell.layer).getChildByIndex(SUBLAYER_BACKGROUND_OBJECTS).attachChild(object);
		}
		
		return true;
	}
	
	/**
	 * Makes the new layer visible before hiding the old one, and does nothing when the layer is
	 * unchanged. Each layer's objects and snake sublayer are shown or hidden together with its
	 * background.
	 */
	private void setBackground(int nextBackgroundLayer) {
		if(nextBackgroundLayer != currentBackgroundLayer) {
			int previousBackgroundLayer = currentBackgroundLayer;
			currentBackgroundLayer = nextBackgroundLayer;
			gameScene.getChildByIndex(nextBackgroundLayer).setVisible(true);
			gameScene.getChildByIndex(previousBackgroundLayer).setVisible(false);
		}
	}
	
	/**
	 * The text appears at the horizontal centre of the head, 10 px below its top, converted back
	 * to scene coordinates.
	 */
	private void showPointsText(int points) {
		float x = snake.getHead().getX() + snake.getHead().getWidthScaled()/2f + BACKGROUND_OFFSET_X;
		float y = snake.getHead().getY() + 10f + BACKGROUND_OFFSET_Y;
		pointTextsPool.showPointsText(x, y, points);
	}
	
	/**
	 * Handles a lost life. The pending next-word timer is dropped, the wrong-answer penalty is
	 * scored, and the snake plays its death with argument 3. While lives remain, the board is
	 * rebuilt after the delay. When none remain, the rest of the answer is revealed and the game
	 * ends with results saved.
	 */
	private void onSnakeDeath(boolean wrongAnswer) {
		gameScene.unregisterUpdateHandler(nextWordTimerHandler);
		
		gameRunning = false;
		
		mainActivity.vibrate();
		
		// This is decided before anything changes. A wrong letter, or a crash after the word was
		// already finished, leads to a new question; otherwise the same word goes on with its
		// letters scattered again.
		final boolean showNewWord = wrongAnswer || answerBoard.isWordUncovered();
		
		updatePoints(false);
		
		snake.onSnakeDeath(3);
		
		// Lives are floored at 0 so the lives tile index never goes negative.
		lifesRemaining = Math.max(lifesRemaining - 1, 0);
			
		lifeIndicator.setCurrentTileIndex(lifesRemaining);
		
		if(!isGameLost()) {
			nextWordTimerHandler = new TimerHandler(NEXT_WORD_DELAY_SEC, new ITimerCallback() {
				@Override
				public void onTimePassed(final TimerHandler pTimerHandler) {
					// The tunnels stay where they are. The current letters are kept only when the
					// same word continues.
					resetBoard(false, !showNewWord);
					
					if(showNewWord) {
						showNextQuestion();
					}
					else {
						startPointsTimer(true);
					}
					
					gameRunning = true;
				}
			});
			gameScene.registerUpdateHandler(nextWordTimerHandler);
		}
		else {
			if(!answerBoard.isWordUncovered()) {
				answerBoard.uncoverAllLetters(false);
			}
			// Called from the update thread, so the delayed form of the result dialog is used.
			onGameOver(true, true);
		}
	}

	/**
	 * Resolves the cell the head has just entered, in this order: tunnels, then letters, then
	 * bonuses, then a one-cell lookahead for the eating pose. Eating a bonus returns early and
	 * skips the lookahead.
	 */
	private void handleNewSnakePosition() {
		SnakePart snakeHead = snake.getHead();
		
		if(snakeHead.isInSameCell(lowerTunnel)) {
			// A snake on a different layer from the visible background has just come out of the
			// tunnel, so the view flips to its layer. Otherwise it is entering the tunnel and
			// starts the passage.
			if(snake.getCurrentLayer() != currentBackgroundLayer) {
				// (layer+1)%2 toggles between 0 and 1.
				setBackground((currentBackgroundLayer+1)%2);
			}
			else {
				playSound(tunnelSound);
				snake.startMovingThroughTunnel(false);
			}
		}
		else if(snakeHead.isInSameCell(upperTunnel)) {
			if(snake.getCurrentLayer() != currentBackgroundLayer) {
				setBackground((currentBackgroundLayer+1)%2);
			}
			else {
				playSound(tunnelSound);
				snake.startMovingThroughTunnel(true);
			}
		}
		else {
			Letter eatenLetter = null;
			for(Letter entity : letterPool.getUsedItems()) {
				if(snakeHead.isInSameCell(entity)) {
					// A letter that is not next in the answer is a wrong answer. The life is lost,
					// the repetition is recorded as failed, and the combo breaks. continue skips
					// the break below, so the remaining letters are still checked.
					if(!answerBoard.uncoverNextLetter(entity.getLetter(), true)) {
						playSound(wrongAnswerSound);
						onSnakeDeath(true);
						updateRepetitionInDB(currentQuestion, false);
						updateCombo(false, points,  getMaxPointsForLevel(level));
						continue;
					}
					else {
						// snake ate correct letter
						eatenLetter = entity;
						updatePoints(true);
						float levelIndicatorNextProgress = getLevelProgressGain();
						// The combo bonus is skipped when this letter will fill the level bar, so
						// a level-up pays only onNextLevel's points. For example, with a gain of 1
						// and a maximum of 12, progress 10 still earns the combo and progress 11
						// does not.
						if (levelIndicator.getProgress() + levelIndicatorNextProgress < levelIndicator.getMaxProgress()) {
							int extraPointsEarned = updateCombo(true, points,  getMaxPointsForLevel(level));
							score += extraPointsEarned;
							setScore();
						}
						// The extra bar is advanced before the level bar, whose filling can
						// trigger onNextLevel.
						extraIndicator.changeProgress(getExtraGameProgressGain());
						levelIndicator.changeProgress(getLevelProgressGain());
						
						if(snake.getSize() < SNAKE_MAX_SIZE) {
							snake.grow();
						}
						
						if(answerBoard.isWordUncovered()) {
							successSoundIndex = 0;
							playSound(wordCompletedSound);
							// Each letter gets half of one second divided by the word length, so a
							// five-letter word uses 0.1 s per letter.
							float animationDuration = 1.0f / (answerBoard.getWord().length() * 2);
							answerBoard.animateAnswer(1.0f, animationDuration);
							
							while(removeNextBadLetter());
							
							updateRepetitionInDB(currentQuestion, true);
							
							// With the extra game due, play stops, the extra bar empties, and its
							// points are added before the launch. Otherwise the next question
							// follows after the delay while the snake keeps moving.
							if(launchExtraGame && gameRunning) {
								gameRunning = false;
								extraIndicator.setProgress(0f);
								int addPoints = getExtraGamePointsForLevel(level);
								launchExtraGameDelayed(addPoints);
								score += addPoints;
								setScore();
							}
							else {
								nextWordTimerHandler = new TimerHandler(NEXT_WORD_DELAY_SEC, new ITimerCallback() {
									@Override
									public void onTimePassed(final TimerHandler pTimerHandler) {
										showNextQuestion();
									}
								});
								gameScene.registerUpdateHandler(nextWordTimerHandler);
							}
						}
						else {
							playSound(successSound[successSoundIndex]);
    						successSoundIndex = (successSoundIndex+1)%SUCCESS_SOUND_COUNT;
							
							// The drain restarts at full points for every correct letter, so
							// points are earned per letter rather than per word.
							if(unshownAnswerPart.length()>0) showNextLetter();
							startPointsTimer(true);
						}
					}
				
					break;
				}
			}
			
			// The eaten letter is recycled after the loop so the used-items list does not change
			// while it is being iterated.
			if(eatenLetter!=null) {
				// Hidden first so recycling does not free the cell the head now occupies.
				eatenLetter.hide();
				letterPool.recyclePoolItem(eatenLetter);
			}
		}
		
		for(Map.Entry<CellObject, Boolean> entry : bonuses.entrySet()) {
			CellObject bonus = entry.getKey();
			// A bonus is worth half the level's maximum points, with Java's truncation toward
			// zero: a maximum of 25 gives +12 for a reward and -12 for a penalty.
			int addPoints = ((entry.getValue()?1:-1)*getMaxPointsForLevel(level))/2;
			
			// Only one bonus is collected per tick, because of the return. Because HashMap order
			// is unspecified, the bonus handled first is not fixed.
			if(bonus.isActive() && snakeHead.isInSameCell(bonus)) {
				if(addPoints<0) {
					playSound(failCoinSound);
				}
				else {
					playSound(coinSound);
				}
				
				showPointsText(addPoints);
				bonus.hide();
				score = Math.max(0, score + addPoints);
				setScore();
				
				return;
			}
			else if(!bonus.isActive() && random.nextFloat()<0.25f) {
				placeBonusOnBoardRandomly(bonus, bonus.getLayer(), true);
				bonus.hideLater(BONUS_DURATION_TIME_SEC, fCells);
			}
		}
		
		// When the next cell holds an active letter or bonus, the head switches to its pose for
		// eating before it arrives.
		List<CellObject.Cell> nextCells = snake.getNextCells(1, upperTunnel.getCellX(), upperTunnel.getCellY());
		if(gameRunning && nextCells.size() > 0) {
			List<CellObject> entities = new ArrayList<CellObject>(letterPool.getUsedItems());
			entities.addAll(bonuses.keySet());
			for(CellObject object : entities) {
				if(object.isActive() && nextCells.get(0).isInSameCell(object)) {
					snake.setHeadBeforeEating();
					break;
				}
			}
		}
	}
	
	/**
	 * Hides the wrong-answer marker, optionally refills points to the level maximum, and registers
	 * a repeating timer that removes one point per tick down to the level minimum. The tick is
	 * velocity*60/max, so a full drain would take 60 snake moves: at 0.4 s and a maximum of 20,
	 * that is one point every 1.2 s.
	 */
	private void startPointsTimer(boolean resetPoints) {
		showPlacePoints(false, false);
		if(resetPoints) {
			points = getMaxPointsForLevel(level);
			setPoints();
		}
		final int minPoints = getMinPointsForLevel(level);
		
		float pointsDecreaseRate = getSnakeVelocity(level, false) * 60f / getMaxPointsForLevel(level);
		
		decreasingPointsTimerHandler = new TimerHandler(pointsDecreaseRate, true, new ITimerCallback() {
			
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				points = Math.max(minPoints, points-1);
				setPoints();
			}
		});
		
		// Unregistered in updatePoints() and clean()
		gameScene.registerUpdateHandler(decreasingPointsTimerHandler);		
	}
	
	/**
	 * Stops the drain, then scores the letter. A correct letter keeps whatever points remain, and
	 * a wrong one scores the negative level maximum. The score is floored at 0, so a score of 10
	 * and a penalty of -25 give 0.
	 */
	private void updatePoints(boolean correctAnswer) {
		gameScene.unregisterUpdateHandler(decreasingPointsTimerHandler);
		points = correctAnswer?points:-getMaxPointsForLevel(level);
		setPoints();
		showPlacePoints(true, correctAnswer);
		showPointsText(points);
		
		score = Math.max(0, score + points);
		setScore();
	}
	
	/**
	 * The wrong marker shows only when show is true and the answer was wrong; every other case
	 * hides it.
	 */
	private void showPlacePoints(boolean show, boolean correctAnswer){
		if (!show) {
			pointsWrongPlace.setVisible(false);
		} else {
			if (correctAnswer) {
				pointsWrongPlace.setVisible(false);
			} else {
				pointsWrongPlace.setVisible(true);
			}
		}
	}
	
	@Override
	protected boolean isGameLost() {
		return lifesRemaining <= 0;
	}
	
	/**
	 * Stops play and shows the result dialog. From the update thread the delayed dialog is used;
	 * otherwise the immediate dialog is posted to the update thread.
	 */
	private void onGameOver(final boolean saveResults, boolean fromUpdateThread) {
		gameScene.unregisterUpdateHandler(nextWordTimerHandler);
		
		gameOver = true;
		gameRunning = false;
		if(fromUpdateThread) {
			showResultDialogDelayed(score, saveResults);
		}
		else {
			mainActivity.runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					showResultDialog(score, saveResults);
				}
			});
		}
	}
	
	/**
	 * Letters on the board that are not in badLetters are saved as good letters, so together the
	 * two lists cover every letter on the board. The shown question text and the Question object
	 * are both stored.
	 */
	@Override
	public GameSave save() {
		SnakeSave save = new SnakeSave();
		
		save.currentBackgroundLayer = currentBackgroundLayer;
		save.questionText = questionText.getText().toString();
		save.unshownAnswerPart = unshownAnswerPart;
		save.upperTunnel = upperTunnel.save();
		save.lowerTunnel = lowerTunnel.save();
		
		for(Letter badLetter : badLetters) {
			save.badLetters.add(badLetter.save());
		}
		for(Letter goodLetter : letterPool.getUsedItems()) {
			if(!badLetters.contains(goodLetter)) {
				save.goodLetters.add(goodLetter.save());
			}
		}
		
		save.answerBoardSave = answerBoard.save();
		save.snakeSave = snake.save();
		
		save.level = level;
		save.points = points;
		save.score = score;
		save.lifesRemaining = lifesRemaining;
		save.levelProgress = levelIndicator.getProgress();
		save.extraProgress = extraIndicator.getProgress();
		
		save.gameRunning = gameRunning;
		save.gameOver = gameOver;
		save.tapToResume = tapToResume;
		
		save.currentQuestion = currentQuestion;
		
		return save;
	}

	/**
	 * The HUD values, speed and tunnel cells are always restored. If the tutorial or tap-to-start
	 * screen is showing, start will later begin a new word. Otherwise the saved state decides what
	 * happens: a finished game shows its dialog, a game saved while paused (for example during the
	 * delay after a death) gets a new question, and a running game gets its letters, answer board
	 * and snake back.
	 */
	@Override
	public void load(GameSave gameSave) {
		if(!(gameSave instanceof SnakeSave)) {
            throw new IllegalArgumentException();
		}
		
		SnakeSave save = (SnakeSave)gameSave;
		setBackground(save.currentBackgroundLayer);
		questionText.setText(save.questionText);
		unshownAnswerPart = save.unshownAnswerPart;
		
		level = save.level;
		points = save.points;
		score = save.score;
		lifesRemaining = save.lifesRemaining;
		setLevel();
		setPoints();
		setScore();
		lifeIndicator.setCurrentTileIndex(lifesRemaining);
		levelIndicator.setProgress(save.levelProgress);
		extraIndicator.setProgress(save.extraProgress);
		getSnakeVelocity(level, true);
		
		// markUsed true marks the restored tunnel cells used in fCells.
		placeObjectOnBoard(upperTunnel, save.upperTunnel, true, false);
		placeObjectOnBoard(lowerTunnel, save.lowerTunnel, true, false);
		
		gameOver = save.gameOver;
		tapToResume = save.tapToResume;
		
		currentQuestion = save.currentQuestion;
		
		if(isTutorialShown || isTapToStartShown) {
			gameRestored = false;
		}
		else {	
			gameRestored = true;
			if(gameOver) {
				onGameOver(false, false);
				gameRunning = false;
			}
			else if(!save.gameRunning) {
				setBackground(snake.getCurrentLayer());
				showNextQuestion();
				gameRunning = true;
				// Play goes on at once, so a saved wait for the tap after an extra game is over.
				tapToResume = false;
			}
			else {
				for (Letter.LetterCell badLetterCell : save.badLetters) {
					badLetters.add(loadLetter(badLetterCell));
				}
				for (Letter.LetterCell goodLetterCell : save.goodLetters) {
					loadLetter(goodLetterCell);
				}
	
				answerBoard.load(save.answerBoardSave);
				snake.load(save.snakeSave);
				
				if(!answerBoard.isWordUncovered()) {
					// false keeps the saved points instead of refilling them, so the drain goes on
					// from where it stopped.
					startPointsTimer(false);
				}
				else {
					showNextQuestion();
				}
				
				gameRunning = true;
			}
		}
	}
	
	/**
	 * Takes a letter from the pool, marks its saved cell used in fCells, and restores its
	 * animation frame.
	 */
	private Letter loadLetter(Letter.LetterCell cell) {
		Letter letter = letterPool.obtainPoolItem();
		letter.setLetter(cell.getLetter());
		placeObjectOnBoard(letter, cell, true, false);
		letter.setCurrentTileIndex(cell.getCurrentTile());
		return letter;
	}
	
	@Override
	public GameTag getTag() {
		return GameTag.SNAKE;
	}
	
	/**
	 * Three tutorial steps run in this order. The first hides the upper tunnel, and the other two
	 * pose the snake for the turning examples; onTutorialEnded undoes both.
	 */
	@Override
	protected List<Runnable> getTutorialConfigs() {
		List<Runnable> tutorialConfigs = new ArrayList<Runnable>();
		
		Runnable config = new Runnable() {
			@Override
			public void run() {
				upperTunnel.hide();
				mainActivity.getTutorial().clean()
					.setText(mainActivity.getString("tutorial_snake0"))
					.setArrowPos(0, 165f, 61f, 45f);
			}
		};
		tutorialConfigs.add(config);
		
		config = new Runnable() {
			@Override
			public void run() {
				snake.setSnakeForTutorial1();
				mainActivity.getTutorial().clean()
					.setDialogPosition(536f, 240f)
					.setText(mainActivity.getString("tutorial_snake1"))
					.setTouchPos(10, 160f, 180f)
					.setTouchPos(11, 160f, 360f);
			}
		};
		tutorialConfigs.add(config);
		
		config = new Runnable() {
			@Override
			public void run() {
				snake.setSnakeForTutorial2();
				mainActivity.getTutorial().clean()
					.setDialogPosition(536f, 240f)
					.setText(mainActivity.getString("tutorial_snake2"))
					.setTouchPos(10, 70f, 240f)
					.setTouchPos(11, 240f, 240f);

			}
		};
		tutorialConfigs.add(config);
		
		return tutorialConfigs;
	}
	
	@Override
	protected void onTutorialEnded() {
		super.onTutorialEnded();
		
		snake.restoreSnakeFromTutorial();
		upperTunnel.show();
	}
	
	/**
	 * Plain holder for the values that save writes and load reads back, field by field.
	 */
	private static class SnakeSave extends GameSave {
		private int currentBackgroundLayer;
		private Question currentQuestion;
		private String questionText, unshownAnswerPart;
		private CellObject.Cell upperTunnel, lowerTunnel;
		private List<Letter.LetterCell> badLetters = new ArrayList<Letter.LetterCell>();
		private List<Letter.LetterCell> goodLetters = new ArrayList<Letter.LetterCell>();
		private TileBoard.TileBoardSave answerBoardSave;
		private Snake.SnakeSave snakeSave;
		private int level, points, score, lifesRemaining;
		private float levelProgress, extraProgress;
		private boolean gameRunning, gameOver, tapToResume;
	}
	
	/**
	 * Adds this game's sounds, including all the success sounds, to those from the parent class.
	 */
	@Override
	protected BaseAudioEntity[] getSounds() {
		List<BaseAudioEntity> sounds = new ArrayList<BaseAudioEntity>(Arrays.asList(super.getSounds()));
		
		sounds.addAll(Arrays.asList(wordCompletedSound, wrongAnswerSound, coinSound, failCoinSound, tunnelSound));
		sounds.addAll(Arrays.asList(successSound));
		
		return sounds.toArray(new BaseAudioEntity[]{});
	}
	
	@Override
	public void onLanguageChanged(String prevLanguage, String currentLanguage) {
		super.onLanguageChanged(prevLanguage, currentLanguage);
	}
	
	/**
	 * Any value other than the upper layer maps to the upper layer.
	 */
	private int getOtherLayer(int layer) {
		return layer==LAYER_UPPER_BACKGROUND?LAYER_LOWER_BACKGROUND:LAYER_UPPER_BACKGROUND;
	}
	
	@Override
	protected int getMaxQuestionLength() {
		return TILES_COUNT;
	}
	
	/**
	 * Decoys come from the alphabet in getRandomBadLetterChar, so questions need no stored wrong
	 * answers.
	 */
	@Override
	protected boolean isWrongAnswersInQuestionNecessary() {
		return false;
	}
}
