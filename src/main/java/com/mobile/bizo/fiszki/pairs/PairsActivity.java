/*
 * Runs the memory-pairs mini-game: it loads the card, bar and background textures and the three
 * sounds, then builds a scene whose first child is a HUD layer holding the background, time bar,
 * score, per-pair points and the Board. A 0.01 s timer drains the time bar, and the game is lost
 * when it reaches zero. Another timer lowers the points on offer for the next pair. Board
 * callbacks add score, combo and bonus time when a pair is found, and raise the level, every third
 * level with an extra game. save and load copy the level, score, time and card state through
 * PairsSave.
 */
package com.mobile.bizo.fiszki.pairs;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.LearningGameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ProgressIndicator;
import com.mobile.bizo.fiszki.data.Question;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.Engine;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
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

/**
 * Activity klasa uruchamiajaca i zatrzymujaca gre Memory.
 * 
 */
public class PairsActivity extends LearningGameActivity {

	/**
	 * Full length of the time bar; with the drain timer below this is about 30 seconds of play.
	 */
	private static final float DEFAULT_MAX_PROGRESS = 30.0f;
	private static final float SCORE_FONT_SIZE = 30;

	/**
	 * Game engine Controller
	 */
	private static Engine sharedEngine;

	private float maxProgress = DEFAULT_MAX_PROGRESS;

	// ===========================================================
	// Game elements
	// ===========================================================
	private static final int HUD_LAYER = 0;
	/**
	 * Points the next pair is worth; they start at the level maximum and fall by one each
	 * decreasingPointsTimerHandler tick, never below 0.
	 */
	private int points = 0;
	/**
	 * Stale Background
	 */
	private BuildableBitmapTextureAtlas hudTextureAtlas;
	private TextureRegion backgroundTextureRegion;
	private Sprite background;

	private Board board;
	private ProgressIndicator timeIndicator;

	/**
	 * Used both as the drain timer's interval and as the amount taken off each tick, so progress
	 * falls by about one unit per second.
	 */
	private static final float TIME_SPEED = 0.01f;
	/** Zmniejsza punkty za pare o 1 co okreslony czas. */
	private TimerHandler decreasingPointsTimerHandler;
	private AligningLimitedText pointsText;

	/**
	 * Animated progress bar's
	 */
	private TextureRegion barPart0TextureRegion;
	private TextureRegion barPart1TextureRegion;
	private TextureRegion barPart2TextureRegion;
	private TextureRegion barPart3TextureRegion;
	private MultiPartsProgressBar timeBar;

	private TextureRegion hiddenCardTextureRegion;
	private TiledTextureRegion showedCardTextureRegion;

	// sounds
	private Sound nextLevelSound, pairFoundSound, flipSound;
	
	private boolean isExtraGameAvailable(int level) {
		// Levels 3, 6, 9 and so on launch an extra game.
		return level % 3 == 0;
	}

	private float getPointsTimeForSinglePair(int level) {
		// Seconds over which a pair's points run down: level 1 gives 17, level 6 and above give
		// 12.
		return Math.max(12, 18 - level);
	}

	private float getTimerProgressForFindingPair(int level) {
		return 3.0f;
	}

	// ===========================================================
	// Constructors
	// ===========================================================

	public PairsActivity(MainActivity mainActivity) {
		super(mainActivity);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	public void loadResources(boolean buildAtlases) {
		// The texture factory reads a static base path, so it must be set before the
		// createFromAsset calls below.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/pairs/");

		hudTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(HUD_LAYER);

		backgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "background.png");
		hiddenCardTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "hidden_card.png");
		// Two tiles side by side: the word face and the translation face chosen in Card.
		showedCardTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(hudTextureAtlas, assets, "showed_card.png", 2, 1);

		// Ladowanie paseczkow progressbara
		barPart0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "bar_part0.png");
		barPart1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "bar_part1.png");
		barPart2TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "bar_part2.png");
		barPart3TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "bar_part3.png");

		if (buildAtlases) {
			try {
				// The atlas is only built when the caller asks; build errors are logged and do not
				// stop loading.
				hudTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}

		SoundFactory.setAssetBasePath("sfx/pairs/");
		try {
			flipSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "flip.ogg");
			pairFoundSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "pair_found.ogg");
			nextLevelSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "next_level.ogg");

		} catch (IOException e1) {
			// A failed sound load is only logged, so the remaining sound fields can stay null.
			Debug.e(e1);
		}

		super.loadResources(buildAtlases);
	}

	@Override
	public Scene createScene() {
		// Must run before any Card is created or clicked, since cards call
		// PairsActivity.getEngine().
		sharedEngine = engine;

		gameScene = new Scene();
		gameScene.setBackgroundEnabled(false);

		// Creates the HUD layer at index HUD_LAYER; everything below is attached to it.
		gameScene.attachChild(new Entity());

		// Rysowanie tla
		background = new Sprite(0, 0, backgroundTextureRegion, vboManager);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(background);

		timeBar = new MultiPartsProgressBar(23, 455, vboManager, barPart0TextureRegion, barPart1TextureRegion, barPart2TextureRegion, barPart3TextureRegion);
		timeIndicator = new ProgressIndicator(timeBar, engine, gameScene);
		timeIndicator.setMaxProgress(maxProgress);
		timeIndicator.setProgress(maxProgress);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(timeBar);

		gameScene.registerUpdateHandler(new TimerHandler(TIME_SPEED, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				// Time does not drain while the tutorial or tap-to-start screen is shown.
				if (isTutorialShown || isTapToStartShown) {
					return;
				}

				timeIndicator.setProgress(timeIndicator.getProgress() - TIME_SPEED);
				if (isGameLost()) {
					onGameLost(true);
				}
			}
		}));

		score = 0;
		// Rysowanie tekstu score
		scoreText = new AligningLimitedText(676f, 458f, mainActivity.getFont(), 0.75f, " ", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);		
		((AligningLimitedText)scoreText).setMaxSize(85f, 35f);
		scoreText.setColor(0.87f, 0.88f, 0.93f);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(scoreText);

		pointsText = new AligningLimitedText(767f, 458f, mainActivity.getFont(), 0.75f, "", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		pointsText.setMaxSize(55f, 35f);
		pointsText.setColor(0.14f, 0.22f, 0.57f);
		gameScene.getChildByIndex(HUD_LAYER).attachChild(pointsText);

		board = new Board(800, 435, hiddenCardTextureRegion, showedCardTextureRegion, timeIndicator, mainActivity.getFont(), gameScene, vboManager, this);
		board.setOnBoardStateChangedListener(new Board.OnBoardStateChangedListener() {
			@Override
			public void onPairFound(boolean allPairsFound) {				
				// Finding a pair adds a fixed amount to the time bar.
				timeIndicator.changeProgress(getTimerProgressForFindingPair(level));
				
				// The pair sound is skipped on the last pair of a board.
				if(!allPairsFound)
					mainActivity.playSound(pairFoundSound);
				
				// The pair's current points are added, and then the bonus that updateCombo returns
				// for them is added as well.
				score += points;
						
				int updatedPoints = updateCombo(true, points, getMaxPointsForLevel(level));
				score += updatedPoints;
				
				setScore();
				
				resetPointsTimer();
			}

			@Override
			public void onNextLevel() {
				// Clears the recently used word IDs kept for avoiding repeats, so the next board
				// draws from the full set again.
				getLearningCommonObjects().getLastWordsIDs().clear();
				// The activity's level is always one above the board's level, the same mapping
				// load uses.
				level = board.getLevel() + 1;
				if (isExtraGameAvailable(level)) {
					int extraPoints = getExtraGamePointsForLevel(level);
					
					launchExtraGame(extraPoints);

					score += extraPoints;
					setScore();
				} else {
					mainActivity.playSound(nextLevelSound);
				}
				
				resetPointsTimer();
			}

			@Override
			public void onCardFlipping() {
				mainActivity.playSound(flipSound);
			}
		});
		gameScene.getChildByIndex(HUD_LAYER).attachChild(board);

		// The 60 s interval is only a starting value; resetPointsTimer replaces it with one based
		// on the level.
		decreasingPointsTimerHandler = new TimerHandler(60f, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				if (isTutorialShown || isTapToStartShown) {
					return;
				}
				
				points = Math.max(0, points - 1);				
				setPoints();
			}
		});
		gameScene.registerUpdateHandler(decreasingPointsTimerHandler);

		board.generateRandomCards();

		return gameScene;
	}

	@Override
	protected String getMusicFilename() {
		return GameTag.QUIZ.toString().toLowerCase(Locale.US) + ".ogg";
	}

	@Override
	public void start() {
		super.start();
		// For example, a loaded save with no time left ends the game at once, without updating the
		// user's score.
		if (isGameLost()) {
			onGameLost(false);
		}
	}

	@Override
	public void reset() {
		getLearningCommonObjects().getLastWordsIDs().clear();
		// The board is emptied and refilled, and the static Card counter is cleared, so no card
		// remains open or counted from the old game.
		board.setShowedCards(0);
		board.setLevel(0);

		board.deleteCards();
		board.generateRandomCards();
		board.clearClickedCards();		

		Card.setActiveCards(0);

		timeIndicator.setProgress(maxProgress);
		// Set before resetPointsTimer, which reads level.
		level = 1;
		score = 0;
		setScore();
		resetPointsTimer();
		
		super.reset();
	}

	@Override
	protected boolean isGameLost() {
		// True once the drain timer has taken the bar to zero or below.
		return timeIndicator.getProgress() <= 0;
	}

	private void onGameLost(final boolean updateUserScore) {
		// The result dialog is shown on the update thread.
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				showResultDialog(score, updateUserScore);
			}
		});
	}

	@Override
	protected boolean isRecentQuestionsAvoidingEnabled() {
		return true;
	}
	
	@Override
	protected boolean isWrongAnswersInQuestionNecessary() {
		return false;
	}
	
	public Question getNextQuestion() {
		return getQuestion();
	}
	
	public void setMaxProgress(float value) {
		timeIndicator.setMaxProgress(value);
		timeIndicator.setProgress(value);
		maxProgress = value;
	}
	
	public float getProgress() {
		return timeIndicator.getProgress();
	}
	
	private void resetPointsTimer() {
		// Restarts the countdown for the next pair. The interval is the pair time divided by the
		// points range. For example, at level 1 with a maximum of 10 and a minimum of 2, a point
		// is lost every 17 / 8 = 2.125 s. If the maximum equals the minimum, the float division
		// gives infinity and no point is ever lost.
		points = getMaxPointsForLevel(level);
		setPoints();
		decreasingPointsTimerHandler.setTimerSeconds(getPointsTimeForSinglePair(level) / (getMaxPointsForLevel(level) - getMinPointsForLevel(level)));
		decreasingPointsTimerHandler.reset();
	}
		
	private void setPoints() {
		// Positive values get a "+" prefix; zero is shown as "0".
		pointsText.setText((points > 0 ? "+" : "") + String.valueOf(points));
	}
	
	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	protected void clean() {
	}

	@Override
	public GameSave save() {
		PairsSave save = new PairsSave();
		save.level = board.getLevel();
		save.score = score;
		save.time = timeIndicator.getProgress();

		// The card infos and the shown flags are stored as nested lists taken from the board, and
		// loadCards receives them back in the same form.
		save.cardInfos = board.saveCardsInfos();
		save.showedCards = board.saveShowedCards();

		return save;
	}
	
	@Override
	public void load(GameSave save) {
		if(!(save instanceof PairsSave)) {
			// Only saves created by this game's save() are accepted.
			throw new IllegalArgumentException();
		}
		
		PairsSave pairsSave = (PairsSave) save;
		board.setLevel(pairsSave.level);
		level = pairsSave.level + 1;
		score = pairsSave.score;
		setScore();		
		
		resetPointsTimer();		
		
		// The saved remaining time is restored only when loadCards returns false.
		if (!board.loadCards(pairsSave.cardInfos, pairsSave.showedCards)) {
			timeIndicator.setProgress(pairsSave.time);
		}				
	}
	
	@Override
	public GameTag getTag() {
		return GameTag.PAIRS;
	}

	public static Engine getEngine()
	{
		return sharedEngine;
	}

	@Override
	protected List<Runnable> getTutorialConfigs() {
		List<Runnable> configs = new ArrayList<Runnable>();

		configs.add(new Runnable() {
			@Override
			public void run() {
				mainActivity.getTutorial().clean().setText(mainActivity.getString("tutorial_pairs0"));
			}
		});

		return configs;
	}

	@Override
	protected BaseAudioEntity[] getSounds() {
		return new BaseAudioEntity[] { flipSound, pairFoundSound, nextLevelSound };
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
	}
	
	/**
	 * Serializable snapshot of a game; serialVersionUID keeps previously stored saves readable
	 * while the fields stay compatible.
	 */
	public static class PairsSave extends GameSave {		
		private static final long serialVersionUID = 1L;
		
		private int level;
		private int score;
		private float time;
		
		private List<List<Card.CardInfo>> cardInfos;
		private List<List<Boolean>> showedCards;
	}
}
