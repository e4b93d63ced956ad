/*
 * A timed block-tapping game screen built on AndEngine. It loads the HUD and block textures plus
 * two sounds, then builds a scene whose first child holds the side panel, score text, time bar and
 * Board. A repeating 0.01 s timer drains the bar, shifts its colour from green to red, reveals
 * blocks after a stretch of no clicks, and ends the game when the bar hits zero. Score, speed,
 * click time and the time indicator are static, so static accessors and the nested save class can
 * reach them. createScene must run before addScore, save or load, because those touch scoreText
 * and timeIndicator.
 */
package com.mobile.bizo.fiszki.blocks;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ContinuousProgressBar;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ProgressIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.debug.Debug;

public class BlocksActivity extends GameActivity {
	
	/**
	 * Full time bar; each tick removes timeSpeed from it, so at the 0.02 set by reset an untouched
	 * bar empties after 2500 ticks.
	 */
	private final int MAX_PROGRESS = 50;
	private static final float SCORE_FONT_SIZE = 30f;
	private static final int HUD_LAYER = 0;
	private BuildableBitmapTextureAtlas hudTextureAtlas;
	private TextureRegion boardTextureRegion;
	private TextureRegion leftPanelTextureRegion;
	private TextureRegion blockHorTextureRegion;
	private TextureRegion blockVerTextureRegion;
	private List<TextureRegion> normalBlocksTextures;
	/**
	 * Progress removed per timer tick; it starts at 0.01 here, but reset sets it to 0.02 and load
	 * derives it from the score.
	 */
	private static float timeSpeed = 0.01f;
	private Sound goodSound;
	private Sound wrongSound;
	/**
	 * Grows by 0.01 per unpaused tick and is zeroed by resetClickTime; reaching 3 reveals the
	 * blocks.
	 */
	private static float lastClickTime;
	private ContinuousProgressBar timeBar;
	private static AligningLimitedText scoreText;
	private static Integer score;
	/**
	 * Score at the last speed-up, used to detect crossing the next multiple of 500.
	 */
	private static Integer lastScore;
	private static ProgressIndicator timeIndicator;
	private Sprite hudLeftPanel;
	private Board board;
	private boolean gameOver;

	public BlocksActivity(MainActivity mainActivity) {
		super(mainActivity);
	}

	@Override
	public void loadResources(boolean rebuild) {
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/blocks/");

		hudTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);

		leftPanelTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "left_panel.png");
		boardTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "board.png");
		blockHorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "block_horizontal.png");
		blockVerTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "block_vertical.png");

		// block textures in normal list
		normalBlocksTextures = new ArrayList<>();
		normalBlocksTextures.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "block.png"));
		normalBlocksTextures.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "block2.png"));
		normalBlocksTextures.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "block3.png"));
		normalBlocksTextures.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "block4.png"));
		normalBlocksTextures.add(BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "block5.png"));

		if (rebuild) {
			try {
				// Packs every region created above into the atlas with 1 pixel border spacing,
				// source spacing and padding; this runs only when rebuild is requested.
				this.hudTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
			} catch (final ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}

		SoundFactory.setAssetBasePath("sfx/blocks/");
		// If either sound fails to load, the error is only logged and that field stays null.
		try {
			this.goodSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "good.ogg");
			this.wrongSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "wrong.ogg");
		} catch (IOException e) {
			Debug.e(e);
		}

		super.loadResources(rebuild);
	}

	@Override
	public Scene createScene() {

		gameScene = new Scene();
		gameScene.setBackground(new Background(1f, 1f, 1f));

		Entity hudEntity = new Entity();
		// This entity is the scene's first child, so getChildByIndex(HUD_LAYER) with index 0
		// returns it for every later attach.
		gameScene.attachChild(hudEntity); // HUD

		// hud
		hudLeftPanel = new Sprite(0, 0, leftPanelTextureRegion, vboManager);

		gameScene.getChildByIndex(HUD_LAYER).attachChild(hudLeftPanel);
		score = 0;
		lastScore = 0;

		// score value text
		scoreText = new AligningLimitedText(58, 75, mainActivity.getFont(), 0.75f, "", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		scoreText.setColor(0.57f, 0.57f, 0.57f);
		scoreText.setText(score.toString());
		gameScene.getChildByIndex(HUD_LAYER).attachChild(scoreText);

		timeBar = new ContinuousProgressBar(43, 117, 32, 346, vboManager);
		timeBar.setBorderColor(0f, 0f, 0f, 0f);
		// time left progress bar
		timeIndicator = new ProgressIndicator(timeBar, engine, gameScene);
		timeIndicator.setMaxProgress(MAX_PROGRESS);
		timeIndicator.setProgress(MAX_PROGRESS);
		timeBar.setProgressColor(0f, 1f, 0f, 1f);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(timeBar);

		// Runs every 0.01 s of scene time for as long as the scene is updated.
		gameScene.registerUpdateHandler(new TimerHandler(0.01f, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				// Time, colour and idle tracking all freeze while the tutorial or tap-to-start
				// prompt is visible.
				if (!isTutorialShown && !isTapToStartShown) {
					timeIndicator.changeProgress(-timeSpeed);
					float progress = timeIndicator.getProgress();
					// Red rises as time runs out; for example, progress 25 of 50 gives red 0.5 and
					// green 0.5.
					timeBar.setProgressColor(1 - progress / MAX_PROGRESS, progress / MAX_PROGRESS, 0, 1f);
					lastClickTime += 0.01f;
					// The blockShowed flag keeps showBlocks to one call until reset clears it.
					if (lastClickTime >= 3 && !board.isBlockShowed()) {
						board.showBlocks();
						board.setBlockShowed(true);
					}

					// gameOver stops the result dialog from being requested again on later ticks
					// while progress stays at or below zero.
					if (isGameLost() && !gameOver) {
						onGameLost(true);
					}
				}
			}
		}));

		// game board
		board = new Board(116, 0, boardTextureRegion, normalBlocksTextures, blockVerTextureRegion, blockHorTextureRegion, timeIndicator, vboManager, gameScene);
		board.setOnBlockTouchedListener(new Board.OnBlockTouchedListener() {
			@Override
			public void onBlockTouched(boolean good) {
				// The opposite sound is stopped first so good and wrong feedback never overlap.
				if (good) {
					mainActivity.stopSound(wrongSound);
					mainActivity.playSound(goodSound);
				} else {
					mainActivity.stopSound(goodSound);
					mainActivity.playSound(wrongSound);
				}
			}
		});
		gameScene.getChildByIndex(HUD_LAYER).attachChild(board);

		// Blocks are generated only after the board is attached to the scene.
		board.generateBlocks();
		return gameScene;
	}

	@Override
	protected String getMusicFilename() {
		// Reuses the QUIZ tag's music; the US locale keeps the lowercasing the same on every
		// device language.
		return GameTag.QUIZ.toString().toLowerCase(Locale.US) + ".ogg";
	}

	public static void addScore(int add) {
		score += add;

		scoreText.setText(score.toString());

		// speed up the time bar every 500 points
		if (lastScore / 500 < score / 500) {
			timeSpeed += 0.01f;
			lastScore = score;
		}

		if (score > 1500) {
			// Raises Board's texture limit to match the five loaded block textures; reset lowers
			// it back to 4.
			Board.setTextureMaxNumber(5);
		}
	}

	/**
	 * Only stores the value; callers such as load must refresh scoreText themselves.
	 */
	public static void setScore(Integer score) {
		BlocksActivity.score = score;
	}

	public static Integer getScore() {
		return score;
	}

	public static ProgressIndicator getTimeIndicator() {
		return timeIndicator;
	}

	public static void resetClickTime() {
		lastClickTime = 0;
	}

	/*
	 * GAME CONTROLS
	 */

	@Override
	protected void prestart() {
		super.prestart();
	}

	@Override
	public void start() {
		super.start();
		// A game resumed with an already empty bar goes straight to the result dialog, passing
		// save as false.
		if (isGameLost()) {
			onGameLost(false);
		}
	}

	@Override
	public void reset() {

		// Restores a full green bar and clears gameOver so the timer can end the next game.
		timeIndicator.setProgress(MAX_PROGRESS);
		timeBar.setProgressColor(0, 1, 0, 1);
		gameOver = false;

		Board.setTextureMaxNumber(4);
		board.deleteBlocks();
		board.generateBlocks();
		board.setBlockShowed(false);

		score = 0;
		lastScore = 0;
		scoreText.setText(score.toString());
		resetClickTime();

		// The starting speed after a reset is 0.02, double the field's initial value.
		timeSpeed = 0.02f;

		// Runs after the local state is reset.
		super.reset();
	}

	@Override
	protected boolean isGameLost() {
		return timeIndicator.getProgress() <= 0;
	}

	@Override
	protected void clean() {
	}

	/**
	 * Sets gameOver at once so the timer stops calling in, then shows the dialog on the engine's
	 * update thread with the current score.
	 */
	private void onGameLost(final boolean save) {
		gameOver = true;
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				showResultDialog(score, save);
			}
		});
	}
	/*
	 * GAME SAVE
	 */

	public static class BlockSave extends GameSave {
		private static final long serialVersionUID = 1L;
		/**
		 * Field initialisers read the static game state when a BlockSave is constructed, so
		 * creating one snapshots the running game and needs timeIndicator to be set.
		 */
		private int score = BlocksActivity.getScore();
		private float time = BlocksActivity.getTimeIndicator().getProgress();

		/**
		 * Captures Board's per-block texture numbers so load can restore the same layout.
		 */
		private List<List<Integer>> colorNumber = Board.saveTextureNumbers();

		public int getScore() {
			return score;
		}

		public void setScore(int score) {
			this.score = score;
		}

		public float getTime() {
			return time;
		}

		public void setTime(float time) {
			this.time = time;
		}

		public List<List<Integer>> getColorNumber() {
			return colorNumber;
		}

		public void setColorNumber(List<List<Integer>> colorNumber) {
			this.colorNumber = colorNumber;
		}
	}

	@Override
	public GameSave save() {
		return new BlockSave();
	}

	@Override
	public void load(GameSave gameSave) {
		// Any other GameSave type is rejected with an IllegalArgumentException.
		if (!(gameSave instanceof BlockSave)) {
			throw new IllegalArgumentException();
		}
		BlockSave save = (BlockSave) gameSave;
		BlocksActivity.setScore(save.getScore());
		scoreText.setText(score.toString());
		timeIndicator.setProgress(save.getTime());
		// Rebuilds the speed addScore would have reached; for example, score 1200 gives 0.02 +
		// 0.01 × 2 = 0.04. Setting lastScore to score makes the next speed-up happen at 1500.
		timeSpeed = 0.02f + 0.01f * (score / 500);
		lastScore = score;
		Board.loadColorNumbers(save.getColorNumber());
	}

	@Override
	public GameTag getTag() {
		return GameTag.BLOCKS;
	}

	@Override
	protected List<Runnable> getTutorialConfigs() {
		// The tutorial has a single page, which clears the tutorial and sets its localized text.
		List<Runnable> configs = new ArrayList<Runnable>();

		configs.add(new Runnable() {

			@Override
			public void run() {
				mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_blocks0"));
			}
		});

		return configs;
	}

	@Override
	public void onLanguageChanged(String oldL, String newL) {
	}

	@Override
	protected BaseAudioEntity[] getSounds() {
		// Gives the base class both effect sounds; either one may be null if loading failed.
		return new BaseAudioEntity[] { goodSound, wrongSound };
	}
}
