/*
 * A word-listening game round: marmots spawn in holes carrying words whose sound can be played,
 * and the player taps the one matching the question's correct answer before a countdown runs out.
 * loadResources fills the texture atlases and sounds, and createScene builds a layered scene with
 * the HUD, two progress indicators and a MarmotManager, then registers a countdown timer and a
 * point-decay timer. showNextQuestion sets up each question, and onAnswer scores it, updates lives
 * and progress, and then either launches the extra game or chains a hide timer and a next-question
 * timer into checkHealthAndProceed. The answered flag is shared by the timers and onAnswer: while
 * it is true, nothing counts down and further answers are ignored. save and load snapshot this
 * state between sessions.
 */
package com.mobile.bizo.fiszki.marmots;

import android.graphics.RectF;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.AudioChecker;
import com.mobile.bizo.fiszki.DiscreteProgressBar;
import com.mobile.bizo.fiszki.LearningGameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PausableGameActivity;
import com.mobile.bizo.fiszki.ProgressIndicator;
import com.mobile.bizo.fiszki.WordsSoundManager;
import com.mobile.bizo.fiszki.WordsSoundMediaPlayer;
import com.mobile.bizo.fiszki.data.Question;
import com.mobile.bizo.fiszki.data.Word;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.debug.Debug;

public class MarmotsActivity extends LearningGameActivity {
	/**
	 * Indices into the child entities that createScene attaches to gameScene; they are attached in
	 * this order, so the HUD draws over the marmots and the marmots draw over the background.
	 */
	private static final int LAYER_BACKGROUND = 0;
	private static final int LAYER_MARMOTS = 1;
	private static final int LAYER_HUD = 2;
	
	private static final int LAYER_COUNT = 4;
	
	/**
	 * Also the highest tile index used on lifeIndicator, which always shows the tile equal to
	 * lifesRemaining.
	 */
	private static final int LIFES_COUNT = 3;
	/**
	 * Seconds removed from questionTime on each countdown tick; it is also the width of the window
	 * that isAnswerEliminationTime checks.
	 */
	private static final float QUESTION_TIMER_RESOLUTION = 0.1f;
	
	//Area of the background in which marmots spawn
	private static final RectF MARMOTS_SPAWN_AREA = new RectF(75f, 90f, 730f, 425f);
	
	/**
	 * Seconds left for the current question. It is set in showNextQuestion and lowered by
	 * questionTimeTimerHandler, never below 0.
	 */
	private float questionTime;
	
	//Objects
	private AligningLimitedText levelText;
	private AligningLimitedText pointsText;
	
	/**
	 * Filling levelIndicator calls onNextLevel; filling extraIndicator only raises
	 * launchExtraGame, which onAnswer then consumes.
	 */
	private ProgressIndicator levelIndicator;
	private ProgressIndicator extraIndicator;
	
	private AligningLimitedText questionText;
	private AligningLimitedText answerText;
	
	private MarmotManager marmotManager;
	
	/**
	 * questionTimeTimerHandler and decreasingPointsTimerHandler repeat for the whole scene; the
	 * other two are one-shot handlers created anew by each scheduleNextQuestion call.
	 */
	private TimerHandler questionTimeTimerHandler;
	private TimerHandler decreasingPointsTimerHandler;
	private TimerHandler nextQuestionTimerHandler;
	private TimerHandler marmotsHideTimerHandler;
	
	private Sprite background;
	private Sprite levelPlace;
	private Sprite extraBarPlace;
	private TiledSprite pointsPlace;
	private TiledSprite lifeIndicator;
	private TiledSprite clockPlace;
	private AligningLimitedText questionTimeText;

	//Textures
	private BuildableBitmapTextureAtlas backgroundTextureAtlas;
	private BuildableBitmapTextureAtlas hudTextureAtlas;
	private BuildableBitmapTextureAtlas marmotsTextureAtlas;
	
	private TextureRegion backgroundTextureRegion;
	
	private TiledTextureRegion holeTextureRegion;
	private TiledTextureRegion speakerTextureRegion;
	
	private TextureRegion levelPlaceTextureRegion;
	private TextureRegion levelBarItem0TextureRegion;
	private TextureRegion levelBarItem1TextureRegion;
	
	private TextureRegion extraBarTextureRegion;
	private TextureRegion extraBarItem0TextureRegion;
	private TextureRegion extraBarItem1TextureRegion;
	
	private TiledTextureRegion pointsPlaceTextureRegion;
	private TiledTextureRegion lifesTextureRegion;
	private TiledTextureRegion clockPlaceTextureRegion;
	private TiledTextureRegion marmot0TextureRegion;
	private TiledTextureRegion marmot1TextureRegion;
	private TiledTextureRegion marmot2TextureRegion;
	private TiledTextureRegion marmot3TextureRegion;
	private TiledTextureRegion goodAnswerAnimationTextureRegion;
	
	private Sound wrongAnswerSound;
	private Sound correctAnswerSound;
	private Sound holeSound;
	
	//Data
	private int points;
	private int lifesRemaining;
	
	/**
	 * True between questions (after reset, after an answer or a timeout). It pauses the countdown
	 * and point decay and makes onAnswer return at once, so only the first answer to a question is
	 * scored.
	 */
	private boolean answered;
	
	/**
	 * Keeps the low-volume toast to once per game; it is cleared in onGameFinished and carried
	 * through save and load.
	 */
	private boolean lowSoundWarningShowed;
	
	/**
	 * Snapshot written by save and restored by load; the countdown time is not part of it.
	 */
	private static class MarmotsSave extends GameSave {
		private int level;
		private int points;
		private int score;
		
		private float levelProgress;
		private float extraProgress;
		
		private int lifesRemaining;
		
		private boolean answered;
		private Question currentQuestion;
		
		private boolean lowSoundWarningShowed;
	}
	
	/**
	 * Time added on top of the marmots' show duration, dropping by one second per level down to a
	 * floor of 3: level 1 gives 11 s, level 9 gives 3 s, and level 20 also gives 3 s.
	 */
	private float getExtraTimeForQuestion(int level) {
		return Math.max(3, 12 - level);
	}
	
	/**
	 * Remaining time at which the first wrong marmot is removed. At level 1 this is 11 × 0.8 = 8.8
	 * s left on the countdown.
	 */
	private float getFirstWrongAnswerEliminationTime() {
		float interval = getExtraTimeForQuestion(level); 
		
		return interval * 0.8f;
	}
	
	/**
	 * Remaining time at which a second wrong marmot is removed. At level 1 this is 11 × 0.3 = 3.3
	 * s left.
	 */
	private float getSecondWrongAnswerEliminationTime() {
		float interval = getExtraTimeForQuestion(level); 
		
		return interval * 0.3f;
	}
	
	public MarmotsActivity(MainActivity mainActivity) {
		super(mainActivity);
	}
	
	@Override
	protected Word chooseQuestionWord(List<Word> words, Set<Integer> lastWordsIDs, boolean canRetype) {
		// Prefers the first acceptable word whose ID is not in lastWordsIDs. Otherwise it
		// falls back to the last acceptable word, and returns null when none is acceptable.
		if(words.isEmpty()) {
			return null;
		}
			
		Word last = null;
		
		for(Word word : words) {
			if(isWordAcceptable(word)) {
				if(!lastWordsIDs.contains(word.getWordID())) {
					return word;
				}
				
				last = word;
			}
		}
		
		return last;
	}

	/**
	 * Takes the first word with an available sound from a query whose last flag is false. Only if
	 * none qualifies does it retry with the flag true, and it returns null when both queries fail.
	 */
	@Override
	protected Word loadWordOfType(String type, Set<String> exclude) {
		Word word = getFirstAcceptableWord(mainActivity.getDBHelper().getDBSelect().getWordsOfType(3, type, exclude, false));
		
		if(word == null) {
			word = getFirstAcceptableWord(mainActivity.getDBHelper().getDBSelect().getWordsOfType(3, type, exclude, true));
		}
		
		return word;
	}

	/**
	 * Same two-pass lookup as loadWordOfType, here over words similar to the given one.
	 */
	@Override
	protected Word loadSimilarWord(Word word, Set<String> exclude) {
		Word result = getFirstAcceptableWord(mainActivity.getDBHelper().getDBSelect().getSimilarWords(3, word, exclude, false));
		
		if(result == null) {
			result = getFirstAcceptableWord(mainActivity.getDBHelper().getDBSelect().getSimilarWords(3, word, exclude, true));
		}
		
		return result;
	}

	/**
	 * Collects up to count words with available sound, first from a query with the flag false,
	 * then one with the flag true. It returns as soon as count is reached and may return fewer
	 * when both queries run out.
	 */
	@Override
	protected List<Word> loadRandomWords(int count, Set<String> exclude) {
		List<Word> result = new ArrayList<Word>();
		
		//Pick more words than we need as it is likely that some of them are unacceptable
		int needCount = Math.max(50, count * 2);
		
		for(Word word : mainActivity.getDBHelper().getDBSelect().getRandomWords(needCount, exclude, false)) {
			if(isWordAcceptable(word)) {
				result.add(word);
				
				if(result.size() >= count) {
					return result;
				}
			}
		}
		
		for(Word word : mainActivity.getDBHelper().getDBSelect().getRandomWords(needCount, exclude, true)) {
			if(isWordAcceptable(word)) {
				result.add(word);
				
				if(result.size() >= count) {
					return result;
				}
			}
		}
		
		return result;
	}
	
	private Word getFirstAcceptableWord(List<Word> words) {
		for(Word word : words) {
			if(isWordAcceptable(word)) {
				return word;
			}
		}
		
		return null;
	}
	
	/**
	 * A word is usable in this game only if its sound can be played, since the player picks the
	 * answer by ear.
	 */
	private boolean isWordAcceptable(Word word) {
		return WordsSoundManager.isWordSoundAvailable(word, mainActivity);
	}

	/**
	 * Asset base paths must be set before the createFromAsset calls that follow. The atlases come
	 * from the shared pool by index, so other games using the same pool slots share them. If
	 * loading a sound throws IOException, the error is logged and the sounds after the failing one
	 * stay unassigned.
	 */
	@Override
	public void loadResources(boolean buildAtlases) {
		//load graphics
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/marmots/");
		backgroundTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(0);
		hudTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(1);
		marmotsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);
		
		backgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(backgroundTextureAtlas, assets, "background.png");
		
		levelPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "level_place.png");
		levelBarItem0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "level_bar_item0.png");
		levelBarItem1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "level_bar_item1.png");
		
		extraBarTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "extra_bar.png");
		extraBarItem0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "extra_bar_item0.png");
		extraBarItem1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(hudTextureAtlas, assets, "extra_bar_item1.png");
		
		lifesTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(hudTextureAtlas, assets, "lifes.png", 4, 1);
		pointsPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(hudTextureAtlas, assets, "points_place.png", 2, 1);
		clockPlaceTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(hudTextureAtlas, assets, "clock_place.png", 2, 1);
		
		holeTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(marmotsTextureAtlas, assets, "hole.png", 9, 1);
		speakerTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(marmotsTextureAtlas, assets, "speaker.png", 2, 1);
		
		marmot0TextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(marmotsTextureAtlas, assets, "marmot0.png", 5, 3);
		marmot1TextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(marmotsTextureAtlas, assets, "marmot1.png", 5, 3);
		marmot2TextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(marmotsTextureAtlas, assets, "marmot2.png", 5, 3);
		marmot3TextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(marmotsTextureAtlas, assets, "marmot3.png", 5, 3);
		goodAnswerAnimationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(marmotsTextureAtlas, assets, "good_answer_animation.png", 9, 3);
		
		// Regions are created either way, but the atlases are only built when buildAtlases is
		// true.
		if(buildAtlases) {
			try {
				backgroundTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
				hudTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
				marmotsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}
		
		//load sounds
		SoundFactory.setAssetBasePath("sfx/marmots/");
		
		try {
			wrongAnswerSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "fail.ogg");
			correctAnswerSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "success.ogg");
			holeSound = SoundFactory.createSoundFromAsset(mainActivity.getSoundManager(), mainActivity, "hole.ogg");
		} catch (final IOException e) {
			Debug.e(e);
		}
		
		super.loadResources(buildAtlases);
	}

	/**
	 * Builds the scene once: layer entities, HUD sprites and texts, two vertical progress bars,
	 * the marmot manager with its touch areas, and the two repeating timers.
	 */
	@Override
	protected Scene createScene() {
		gameScene = new Scene();
		gameScene.setBackgroundEnabled(false);
		
		for(int i = 0; i < LAYER_COUNT; ++i) {
			gameScene.attachChild(new Entity());
		}
		
		background = new Sprite(0, 0, backgroundTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_BACKGROUND).attachChild(background);

		// Right-aligned against the camera width.
		levelPlace = new Sprite(PausableGameActivity.CAMERA_WIDTH - levelPlaceTextureRegion.getWidth(), 55, levelPlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelPlace);
		
		levelText = new AligningLimitedText(levelPlace.getX() + 34f, levelPlace.getY() + 25f, mainActivity.getFont(), 2.0f, "", 3, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		levelText.setMaxSize(35f, 30f);
		levelText.setColor(0.17f, 0.18f, 0.16f, 1f);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelText);
		
		float heightScale = mainActivity.getHeightRatio();
		
		// startY is the position of the lowest of the 12 level items: 11 item heights below the
		// place's top plus a fixed 78 offset, with later items stacked upward.
		float startY = levelBarItem0TextureRegion.getHeight();
		startY *= 11;
		startY += levelPlace.getY();
		startY += 78f;
		
		float barYDelta = levelBarItem0TextureRegion.getHeight();
		// The step is the item height rounded down to a multiple of heightScale, made negative so
		// the bar grows upward. For example, height 20 with heightScale 1.5 leaves a remainder of
		// 0.5, giving a step of -19.5.
		barYDelta = -barYDelta + (barYDelta % heightScale);
		
		DiscreteProgressBar levelBar = new DiscreteProgressBar(
				levelPlace.getX() + levelPlace.getWidth() * 0.5f, 
				startY, 
				0, 
				barYDelta, 
				12, 
				new TextureRegion[] {levelBarItem0TextureRegion, levelBarItem1TextureRegion}, 
				null, 
				vboManager);
		
		// When the level bar fills, onNextLevel raises the level and empties the bar again.
		levelIndicator = new ProgressIndicator(levelBar, engine, gameScene);
		levelIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			@Override
			public void onProgressFilled() {
				onNextLevel();
			}
			
			@Override
			public void onProgressChanged(float progress) { }
		});
		
		gameScene.getChildByIndex(LAYER_HUD).attachChild(levelBar);
		
		extraBarPlace = new Sprite(0, 102f, extraBarTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(extraBarPlace);
		
		// Extra-bar items sit one item height plus 3 apart, starting 11 steps below the place
		// (+22) and stacking upward.
		float startHeight = extraBarItem0TextureRegion.getHeight() + 3f;
		float deltaHeight = extraBarItem0TextureRegion.getHeight() + 3f;
		
		DiscreteProgressBar extraBar = new DiscreteProgressBar(
				extraBarPlace.getX() + 10f, 
				extraBarPlace.getY() + startHeight * 11f + 22f, 
				0, 
				-deltaHeight, 
				12, 
				new TextureRegion[] { extraBarItem0TextureRegion, extraBarItem1TextureRegion }, 
				null, 
				vboManager);
		
		extraIndicator = new ProgressIndicator(extraBar, engine, gameScene);
		extraIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			@Override
			public void onProgressFilled() {
				// Only raises the flag; the launch happens in onAnswer after its progress gains
				// are applied.
				launchExtraGame = true;
			}
			
			@Override
			public void onProgressChanged(float progress) { }
		});
		
		extraIndicator.setChangingRate(getExtraGameProgressLossPerSecond() / 10f, 0.1f);
		
		gameScene.getChildByIndex(LAYER_HUD).attachChild(extraBar);

		// Tile index always equals lifesRemaining (0 to 3).
		lifeIndicator = new TiledSprite(5, 62f, lifesTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(lifeIndicator);
		
		// Centered horizontally. Tile 0 is shown for a correct answer or a fresh question, tile 1
		// after a wrong answer.
		pointsPlace = new TiledSprite((PausableGameActivity.CAMERA_WIDTH - pointsPlaceTextureRegion.getWidth()) / 2.0f, 7, pointsPlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(pointsPlace);
		
		// pointsText and scoreText are children of pointsPlace, so their coordinates are relative
		// to it.
		pointsText = new AligningLimitedText(133, pointsPlace.getHeight() / 2.0f, mainActivity.getFont(), 2.0f, "", 5, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		pointsText.setMaxSize(pointsPlace.getWidth() * 0.85f, pointsPlace.getHeight() * 0.7f);
		pointsPlace.attachChild(pointsText);
		
		scoreText = new AligningLimitedText(50, pointsPlace.getHeight() / 2.0f, mainActivity.getFont(), 2.0f, "", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		((AligningLimitedText) scoreText).setMaxSize(85f, pointsPlace.getHeight() * 0.7f);
		pointsPlace.attachChild(scoreText);
		
		questionText = new AligningLimitedText(155, 22, mainActivity.getFont(), 2.0f, "", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		questionText.setMaxSize(250f, 40f);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(questionText);
		
		// Stays empty while a question is open; onAnswer fills it with the correct answer.
		answerText = new AligningLimitedText(400, 65, mainActivity.getFont(), 2.0f, "", getMaxQuestionLength(), HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		answerText.setMaxSize(400f, 35f);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(answerText);
		
		TiledTextureRegion[] marmotTextures = new TiledTextureRegion[] { marmot0TextureRegion, marmot1TextureRegion, marmot2TextureRegion, marmot3TextureRegion };
		
		marmotManager = new MarmotManager(
				gameScene.getChildByIndex(LAYER_MARMOTS),
				MARMOTS_SPAWN_AREA,
				marmotTextures,
				holeTextureRegion,
				speakerTextureRegion,
				goodAnswerAnimationTextureRegion,
				vboManager,
				new WordsSoundMediaPlayer(mainActivity));
		
		// Touch areas are registered once here; the manager's listener below routes taps to
		// onAnswer.
		for(final ITouchArea area : marmotManager.getClickAreas()) {
			gameScene.registerTouchArea(area);
		}
		
		marmotManager.setMarmotManagerListener(new MarmotManager.MarmotManagerListener() {
			@Override
			public void onMarmotClicked(ExtendedMarmot marmot) {
				onAnswer(marmot);
			}

			@Override
			public void onMarmotShowing(ExtendedMarmot marmot) {
				playSound(holeSound);
			}
		});
		
		// Bottom-centered clock. Its tile switches to 1 after a wrong answer or a timeout, and
		// back to 0 on the next question.
		clockPlace = new TiledSprite((PausableGameActivity.CAMERA_WIDTH - clockPlaceTextureRegion.getWidth()) / 2.0f, PausableGameActivity.CAMERA_HEIGHT - clockPlaceTextureRegion.getHeight() - 5f, clockPlaceTextureRegion, vboManager);
		gameScene.getChildByIndex(LAYER_HUD).attachChild(clockPlace);
		
		questionTimeText = new AligningLimitedText(clockPlace.getWidth() / 2.0f, clockPlace.getHeight() * .4f, mainActivity.getFont(), 2.0f, "", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		questionTimeText.setMaxSize(clockPlace.getWidth() * 0.8f, clockPlace.getHeight() * 0.7f);
		clockPlace.attachChild(questionTimeText);
		
		// Countdown tick every 0.1 s. It is frozen while tap-to-start or the tutorial is shown, or
		// once the question is answered.
		questionTimeTimerHandler = new TimerHandler(QUESTION_TIMER_RESOLUTION, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(isTapToStartShown || isTutorialShown || answered) {
					return;
				}
				
				questionTime = Math.max(questionTime - QUESTION_TIMER_RESOLUTION, 0f);
				setQuestionTime();
				
				if(questionTime <= 0f) {
					//Time is up - answer on the update thread
					engine.runOnUpdateThread(new Runnable() {
						@Override
						public void run() {
							onAnswer(null);
						}
					});
				} else if(isAnswerEliminationTime(questionTime, getFirstWrongAnswerEliminationTime()) || isAnswerEliminationTime(questionTime, getSecondWrongAnswerEliminationTime())) {
					marmotManager.eliminateRandomWrongAnswer(currentQuestion.getCorrectAnswer());
				}
			}
		});
		gameScene.registerUpdateHandler(questionTimeTimerHandler);
		
		
		// The 60 s period is replaced in showNextQuestion. Each period, while unanswered, points
		// drop by 1, never below 0.
		decreasingPointsTimerHandler = new TimerHandler(60f, true, new ITimerCallback() { //Placeholder timeout
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				if(!answered) {
					points = Math.max(0, points - 1);
					setPoints();
				}
			}
		});
		gameScene.registerUpdateHandler(decreasingPointsTimerHandler);
		
		return gameScene;
	}
	
	/**
	 * True only on the tick that first reaches the threshold. With a threshold of 8.8, the tick at
	 * 8.85 gives false, the tick at 8.75 gives true (8.75 + 0.1 > 8.8), and the tick at 8.65 gives
	 * false again.
	 */
	private boolean isAnswerEliminationTime(float time, float eliminationTime) {
		return time <= eliminationTime && time + QUESTION_TIMER_RESOLUTION > eliminationTime;
	}

	@Override
	public void reset() {
		// Pending hide and next-question timers are dropped, so a question scheduled before the
		// reset never appears.
		gameScene.unregisterUpdateHandler(marmotsHideTimerHandler);
		gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);
		
		lifesRemaining = LIFES_COUNT;
		lifeIndicator.setCurrentTileIndex(lifesRemaining);
		
		level = 1;
		score = 0;
		points = 0;
		
		setLevel();
		setScore();
		setPoints();
		
		pointsPlace.setCurrentTileIndex(0);
		clockPlace.setCurrentTileIndex(0);
		
		levelIndicator.setProgress(0f);
		extraIndicator.setProgress(0f);
		
		// answered is true and there is no question, so the countdown stays idle until start shows
		// a new one.
		answered = true;
		currentQuestion = null;
		
		questionText.setText("");
		answerText.setText("");
		
		questionTime = 0f;
		setQuestionTime();
		
		marmotManager.hideAllInstantly();
		
		super.reset();
	}

	@Override
	protected void clean() {
		
	}
	
	/**
	 * The low-volume toast is shown before play, and at most once per game.
	 */
	@Override
	protected void prestart() {
		super.prestart();
		
		showLowSoundVolumeWarningIfNecessary();
	}
	
	@Override
	public void start() {
		super.start();
		
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// A new question is generated only when none is held, such as on a fresh game or
				// after the extra game. A question restored by load is shown again instead, and a
				// lost game here ends without the animation.
				checkHealthAndProceed(false, currentQuestion == null);
			}
		});
	}
	
	@Override
	public void onGameFinished() {
		// Cleared so the next game checks the volume again.
		lowSoundWarningShowed = false;
		super.onGameFinished();
	}

	private void showLowSoundVolumeWarningIfNecessary() {
		// Warns when AudioChecker reports system volume below 0.2, since the answers must be
		// heard.
		if(!lowSoundWarningShowed && AudioChecker.getSystemSoundVolume(mainActivity) < 0.2f) {
			mainActivity.toastOnUIThread(mainActivity.getString("marmots_sound_warning"));
			lowSoundWarningShowed = true;
		}
	}
	
	private void showNextQuestion(boolean generate) {
		currentQuestion = generate ? getQuestion() : currentQuestion;
		// Without a word whose sound can be played no question can be asked: the round ends.
		if(currentQuestion == null) {
			onGameLost(true);
			return;
		}
		
		questionText.setText(currentQuestion.getQuestion());
		
		answerText.setText("");
		// Points start at the level maximum and decay toward the minimum over the question time.
		points = getMaxPointsForLevel(level);
		
		setPoints();
		
		pointsPlace.setCurrentTileIndex(0);
		clockPlace.setCurrentTileIndex(0);
		
		questionTime = marmotManager.getShowQuestionDuration(currentQuestion) + getExtraTimeForQuestion(level);
		setQuestionTime();
		
		// The decay period spreads the max−min drop across the whole question. For example, with
		// 15 s and a max of 10 and min of 5, points drop by 1 every 3 s and reach 5 as time runs
		// out.
		decreasingPointsTimerHandler.setTimerSeconds(questionTime / (getMaxPointsForLevel(level) - getMinPointsForLevel(level)));
		decreasingPointsTimerHandler.reset();
		
		marmotManager.showQuestion(currentQuestion);
		
		// Cleared last, so the timers only start acting once the question is fully set up.
		answered = false;
	}
	
	/**
	 * Scores one answer. A null marmot means the time ran out, which counts as wrong. The answered
	 * guard prevents a tap and a timeout from both counting.
	 */
	private void onAnswer(ExtendedMarmot marmot) {
		if(answered) {
			return;
		}
		
		answered = true;
		
		// A tap is correct when the marmot's word text equals the question's correct answer.
		boolean correct = marmot == null ? false : marmot.getWord().getWord().equals(currentQuestion.getCorrectAnswer());
		
		answerText.setText(currentQuestion.getCorrectAnswer());
		
		marmotManager.onAnswer(marmot, currentQuestion.getCorrectAnswer());
		
		if(!correct) {
			lifesRemaining = Math.max(0, lifesRemaining - 1);
			lifeIndicator.setCurrentTileIndex(lifesRemaining);
		}
		
		float levelGain = getLevelProgressGain();
		
		//If level is to be filled don't count combo
		if(!correct || !(levelIndicator.getProgress() + levelGain >= levelIndicator.getMaxProgress()))
		{
			int comboScore = updateCombo(correct, points, getMaxPointsForLevel(level));
			score += comboScore;
			setScore();
		}
		
		if(correct) {
			// Correct answers feed both bars, and either may fill here, triggering onNextLevel or
			// raising launchExtraGame.
			extraIndicator.changeProgress(getExtraGameProgressGain());
			levelIndicator.changeProgress(getLevelProgressGain());
			
			playSound(correctAnswerSound);
		} else {
			playSound(wrongAnswerSound);
		}
		
		updatePoints(correct);
		clockPlace.setCurrentTileIndex(correct ? 0 : 1);
		
		updateRepetitionInDB(currentQuestion, correct);
		
		// launchExtraGame comes from the extra bar's fill listener; it is reset here so the extra
		// game starts only once per filled bar.
		if(launchExtraGame) {
			extraIndicator.setProgress(0f);
			launchExtraGame = false;
			// Answered: after the extra game, start asks a new question.
			currentQuestion = null;
			int extraPoints = getExtraGamePointsForLevel(level);
			launchExtraGameDelayed(extraPoints);
			score += extraPoints;
			setScore();
		} else {
			// Marmots stay 1.5 s after a correct answer and 2.5 s after a wrong one, then the next
			// question follows 0.75 s after they hide.
			float hideDelay = (correct ? 0.5f : 1.5f) + 1f;
			float nextQuestionDelay = 0.75f;
			
			scheduleNextQuestion(hideDelay, nextQuestionDelay);
		}
	}
	
	/**
	 * A correct answer adds the remaining points to the score. A wrong answer sets points to minus
	 * the level maximum, and the score is clamped at 0: with a max of 10, a score of 12 becomes 2
	 * and a score of 5 becomes 0.
	 */
	private void updatePoints(boolean correct) {
		pointsPlace.setCurrentTileIndex(correct ? 0 : 1);
		points = correct ? points : - getMaxPointsForLevel(level);
		setPoints();
		
		score = Math.max(0, score + points);
		setScore();
	}
	
	/**
	 * The next-question timer is only created when the hide timer fires, so reset and onGameLost
	 * unregister whichever one is pending through these fields.
	 */
	private void scheduleNextQuestion(float hideDelay, final float nextQuestionDelayAfterHide) {
		//Hide marmots
		marmotsHideTimerHandler = new TimerHandler(hideDelay, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				marmotManager.hideAll();
				
				//Start new wave
				nextQuestionTimerHandler = new TimerHandler(nextQuestionDelayAfterHide, new ITimerCallback() {
					@Override
					public void onTimePassed(TimerHandler pTimerHandler) {
						// After hiding, a lost game shows its result with the animation; otherwise
						// a fresh question is generated.
						checkHealthAndProceed(true, true);
					}
				});
				
				gameScene.registerUpdateHandler(nextQuestionTimerHandler);
			}
		});
		
		gameScene.registerUpdateHandler(marmotsHideTimerHandler);
	}
	
	/**
	 * The level-up reward is computed for the level just reached; the bar is then emptied for the
	 * next level.
	 */
	private void onNextLevel() {
		level += 1;
		setLevel();
		int levelUpRewardPoints = getLevelUpPoints(level);
		showLevelUpText(levelUpRewardPoints);
		score += levelUpRewardPoints;
		setScore();
		
		levelIndicator.setProgress(0f);
	}
	
	private void setLevel() {
		levelText.setText(String.valueOf(level));
	}
	
	private void setPoints() {
		// Positive values get a leading "+", while negative values carry their own minus: 7 shows
		// "+7", -10 shows "-10" and 0 shows "0".
		pointsText.setText((points > 0 ? "+" : "") + points);
	}
	
	private void setQuestionTime() {
		// Two integer digits and one decimal, so 5 seconds shows "05.0".
		questionTimeText.setText(new DecimalFormat("00.0").format(questionTime));
	}
	
	/**
	 * The single branch point between game over and the next question, used by start and by the
	 * scheduled next-question timer.
	 */
	private void checkHealthAndProceed(boolean gameOverShouldShow, boolean regenerate) {
		if(isGameLost()) {
			onGameLost(gameOverShouldShow);
		} else {
			showNextQuestion(regenerate);
		}
	}
	
	private void onGameLost(boolean withAnimation) {
		// Stops any queued next question before the result dialog is shown.
		gameScene.unregisterUpdateHandler(nextQuestionTimerHandler);
		showResultDialog(score, withAnimation);
	}
	
	@Override
	protected boolean isGameLost() {
		// lifesRemaining is floored at 0 in onAnswer, so this becomes true on the third wrong
		// answer.
		return lifesRemaining <= 0;
	}

	/**
	 * Three tutorial steps: the first points an arrow near the question area, the second points
	 * arrows beside the extra bar and the level place, and the third shows text only.
	 */
	@Override
	protected List<Runnable> getTutorialConfigs() {
		List<Runnable> configs = new ArrayList<Runnable>();
		
		configs.add(new Runnable() {
			@Override
			public void run() {
				mainActivity.getTutorial().clean()
					.setText(mainActivity.getString("tutorial_marmots0"))
					.setArrowPos(0, 160, 50, 45);
			}
		});
		
		configs.add(new Runnable() {
			@Override
			public void run() {
				mainActivity.getTutorial().clean()
					.setText(mainActivity.getString("tutorial_marmots1"))
					.setArrowPos(0, extraBarPlace.getX() + extraBarPlace.getWidth() + 10f, extraBarPlace.getY() + extraBarPlace.getHeight() / 2.0f, 0f)
					.setArrowPos(1, levelPlace.getX() - 10, levelPlace.getY() + levelPlace.getHeight() / 2.0f, 180);
			}
		});
		
		configs.add(new Runnable() {
			@Override
			public void run() {
				mainActivity.getTutorial().clean()
					.setText(mainActivity.getString("tutorial_marmots2"));
			}
		});
		
		return configs;
	}
	
	@Override
	public GameTag getTag() {
		return GameTag.MARMOTS;
	}

	@Override
	protected BaseAudioEntity[] getSounds() {
		// Adds this game's three sounds to those of the superclass.
		List<BaseAudioEntity> sounds = new ArrayList<BaseAudioEntity>(Arrays.asList(super.getSounds()));
		sounds.addAll(Arrays.asList(wrongAnswerSound, correctAnswerSound, holeSound));
		return sounds.toArray(new BaseAudioEntity[0]);
	}
	
	@Override
	public GameSave save() {
		MarmotsSave save = new MarmotsSave();
		save.level = level;
		save.points = points;
		save.score = score;
		save.levelProgress = levelIndicator.getProgress();
		save.extraProgress = extraIndicator.getProgress();
		save.lifesRemaining = lifesRemaining;
		save.answered = answered;
		save.currentQuestion = currentQuestion;
		save.lowSoundWarningShowed = lowSoundWarningShowed;
		
		return save;
	}

	@Override
	public void load(GameSave data) {
		// Only snapshots produced by this class's save are accepted.
		if(!(data instanceof MarmotsSave)) {
			throw new IllegalArgumentException();
		}
		
		MarmotsSave save = (MarmotsSave) data;
		
		level = save.level;
		points = save.points;
		score = save.score;
		setLevel();
		setPoints();
		setScore();
		levelIndicator.setProgress(save.levelProgress);
		extraIndicator.setProgress(save.extraProgress);
		lifesRemaining = save.lifesRemaining;
		lifeIndicator.setCurrentTileIndex(lifesRemaining);
		answered = save.answered;
		lowSoundWarningShowed = save.lowSoundWarningShowed;
		
		// The question is restored only when play was mid-question with no overlay shown. start
		// then re-shows it without regenerating, and showNextQuestion resets its points and time
		// from the level.
		if(!isTutorialShown && !isTapToStartShown && !answered) {
			currentQuestion = save.currentQuestion;
		}
	}
}
