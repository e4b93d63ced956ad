/*
 * Hosts the eleven mini-games and the menu inside one engine activity. It opens the word database,
 * picks the user and language, builds the shared resources (font, click sound, games wheel, result
 * dialog, tutorial, tap-to-start and loading scenes) and switches which GameActivity is current. A
 * game starts only when a ready flag is set and no texture atlas is still waiting to reach the
 * hardware; both are checked under this object's monitor, and the atlas pool listener fills and
 * drains the waiting set. Startup runs onCreate, onCreateResources, onCreateScene, then
 * onGameCreated, which schedules one-time initialization on the update thread once the database is
 * open and a language other than "ES" is chosen. Platform dialogs are built once per id with blank
 * texts and filled with translated strings on every show, while game, menu and word state survive
 * recreation in a serializable Save.
 */
package com.mobile.bizo.fiszki;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.batch.android.BatchCodeListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.FailReason;
import com.batch.android.Offer;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.fiszki.app.MenuActivity;
import com.mobile.bizo.fiszki.balloons.BalloonsActivity;
import com.mobile.bizo.fiszki.blocks.BlocksActivity;
import com.mobile.bizo.fiszki.bomber.BomberActivity;
import com.mobile.bizo.fiszki.bugs.BugsActivity;
import com.mobile.bizo.fiszki.data.DBFileBackuper;
import com.mobile.bizo.fiszki.data.DBHelper;
import com.mobile.bizo.fiszki.data.Level;
import com.mobile.bizo.fiszki.data.Subject;
import com.mobile.bizo.fiszki.data.Translation;
import com.mobile.bizo.fiszki.data.User;
import com.mobile.bizo.fiszki.data.Word;
import com.mobile.bizo.fiszki.es.R;
import com.mobile.bizo.fiszki.helicopter.HelicopterActivity;
import com.mobile.bizo.fiszki.invaders.InvadersActivity;
import com.mobile.bizo.fiszki.marmots.MarmotsActivity;
import com.mobile.bizo.fiszki.memory.MemoryActivity;
import com.mobile.bizo.fiszki.pairs.PairsActivity;
import com.mobile.bizo.fiszki.quiz.ColorWhiteShader;
import com.mobile.bizo.fiszki.quiz.QuizActivity;
import com.mobile.bizo.fiszki.snake.SnakeActivity;
import com.mobile.bizo.key.KeyModuleTask;
import com.mobile.bizo.rating.OnRateListener;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.music.Music;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.controller.ITouchController;
import org.andengine.input.touch.controller.ITouchEventCallback;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;

public class MainActivity extends BatchActivity implements Localizable {
	
	/**
	 * Tracker id handed to GoogleAnalytics.newTracker in onCreate; the resulting tracker also
	 * carries the translation error reports sent from the report dialog.
	 */
	public static final String ANALYTICS_ID = "UA-00000000-0";
	
	/**
	 * Ids for the managed showDialog mechanism: onCreateDialog builds each dialog once per id and
	 * keeps it in a field, and onPrepareDialog refreshes its texts on every show, so these values
	 * must stay distinct from each other.
	 */
	protected static final int DATABASE_ERROR_DIALOG = 129323;
	protected static final int NO_WORDS_TO_LEARN_DIALOG = 129324;
	protected static final int ALL_WORDS_LEARNT_TODAY_DIALOG = 129325;
	protected static final int LEARNING_COMPLETED_DIALOG = 129326;
	protected static final int CHOOSE_LEVEL_DIALOG = 129327;
	protected static final int GAME_LOCKED_DIALOG = 129328;
	/**
	 * Bundle keys that carry the two counts from showGameLockedDialog into onPrepareDialog, where
	 * they are formatted into the message.
	 */
	private static final String GAME_LOCKED_DIALOG_LEARNT_KEY = "LEARNT_WORDS_COUNT";
	private static final String GAME_LOCKED_DIALOG_TO_UNLOCK_KEY = "WORDS_TO_UNLOCK_COUNT";
	protected static final int GAME_BLOCKED_ON_REPETITIONS_DIALOG = 129329;
	/**
	 * Bundle key for today's repetition count, read back in onPrepareDialog for the
	 * blocked-on-repetitions message.
	 */
	private static final String GAME_BLOCKED_ON_REPETITIONS_DIALOG_REPETITIONS_KEY = "REPETITIONS_COUNT"; 
	protected static final int DOWNLOAD_RESOURCES_DIALOG = 129330;
	protected static final int FEW_WORDS_LEARNT_DIALOG = 129331;
	protected static final int LANGUAGE_LIST_DIALOG = 129332;
	protected static final int AUTO_SHARE_DIALOG = 129333;
	protected static final int SOCIAL_LOGIN_DIALOG = 129334;
	protected static final int LEARN_BLOCKED_DIALOG = 129335;
	protected static final int BUY_OFFER_DIALOG = 129336;
	protected static final int BATCH_UNLOCK_DIALOG = 129337;
	protected static final int VERIFYING_UNLOCK_KEY_DIALOG = 129338;
	protected static final int DELETE_WORD_DIALOG = 129339;
	protected static final int REPORT_TRANSLATION_ERROR_DIALOG = 129340;
	protected static final int UNLOCK_CONFIRMATION_DIALOG = 129341;
	
	/**
	 * Point size used to create the shared font and to reset the pause dialog texts after a
	 * language change.
	 */
	public static final float BASE_FONT_SIZE = 40f;
	
	/**
	 * Bundle key under which the whole Save object is stored in onSaveInstanceState and read in
	 * onRestoreInstanceState.
	 */
	private static final String SAVE_KEY = "save";
	
	/**
	 * Snapshot restored after recreation. currentGameTag selects the game that becomes current,
	 * and the two background fields bring back a learning game that was paused under an extra
	 * game. menuSave is loaded only when the current game is not the menu. firstWord comes back as
	 * savedWord, and lastQuestionIds are reloaded into the shared LastWordsIDs.
	 */
	private static class Save implements Serializable {
		private GameActivity.GameTag currentGameTag;
		private GameActivity.GameSave gameSave;
		private GameActivity.GameTag learningGameInBackgroundTag;
		private GameActivity.GameSave learningGameInBackgroundSave;
		private GameActivity.GameSave menuSave;
		private boolean pauseable;
		private Word firstWord;
		
		private List<Integer> lastQuestionIds;
	}
	
	public static final int FREE_AVAILABLE_WORDS = 150;
	public static final int BOMBER_LEARNT_WORDS_TO_UNLOCK = 750;
	public static final int MEMORY_LEARNT_WORDS_TO_UNLOCK = 100;
	public static final int PAIRS_LEARNT_WORDS_TO_UNLOCK = 300;
	
	/**
	 * Daily repetition limit shown in the blocked dialog; the message gets today's count, this
	 * limit and the remaining count.
	 */
	public static final int CASUAL_GAME_BLOCK_LIMIT = 100;
	
	private DBHelper dbHelper;
	/**
	 * True only after the latest openDatabase call succeeded; it gates loading of levels, subjects
	 * and strings in onCreate, the rate dialog and initGameIfReady.
	 */
	private boolean dbOpened;
	
	private int currentUserID;
	private String currentLanguage;
	
	private Font font;
	private Sound clickSound;
	private Tracker tracker;
	
	private ScoreboardManager scoreboardManager;
	private Scene splashScene;
	private TextureRegion splashLogoTextureRegion;
	private BuildableBitmapTextureAtlas splashTextureAtlas;
	private Rectangle splashBackground;
	private Sprite splashLogoSprite;
	
	private Map<Integer, Level> levels;
	private Map<Integer, Subject> subjects;
	/**
	 * Translations keyed by tag and loaded once in onCreate; getString reads every user-visible
	 * text from here, so it must be filled before any dialog is prepared.
	 */
	private Map<String, Translation> strings;
	/**
	 * Cached result of getWordsToLearn; it is rebuilt only while updateWords is true.
	 */
	private List<Word> wordsToLearn;
	
	/**
	 * Starts true so the first request builds the list; onLanguageChanged sets it back to true,
	 * and getWordsToLearn clears it after each rebuild.
	 */
	private boolean updateWords = true;
	
	private BuildableBitmapTextureAtlas gamesWheelTextureAtlas;
	
	private GamesWheel gamesWheel;
	
	private BuildableBitmapTextureAtlas resultDialogTextureAtlas;
	
	private ResultDialog resultDialog;
	
	private BuildableBitmapTextureAtlas tutorialTextureAtlas;
	
	private Tutorial tutorial;
	
	private TapToStartScene tapToStartScene;
	
	private LoadingScene loadingScene;
	
	/**
	 * Set in onGameCreated; this is one of the conditions initGameIfReady waits for.
	 */
	private boolean gameCreated;
	
	/**
	 * Keeps initGameIfReady from scheduling initialization twice, because it is called both from
	 * onGameCreated and from the language dialog.
	 */
	private boolean gameInitScheduled;
	
	/**
	 * Set after the current game's resources and scene are ready; startCurrentGame acts only when
	 * this is true and no atlas is pending, then clears it.
	 */
	private boolean currentGameReadyToStart;
	
	/**
	 * Same gate as currentGameReadyToStart, but for returning to the background learning game in
	 * startResumedLearningGame.
	 */
	private boolean resumedLearningGameReadyToStart;
	
	/**
	 * Non-null from onRestoreInstanceState until startCurrentGame consumes it; while set, it also
	 * shapes isPauseAvailable and isExtraGameLaunched.
	 */
	private Save save;
	
	/**
	 * Word that was first in the list when the state was saved; getWordsToLearn puts it back at
	 * the front once if it still matches the selected sets.
	 */
	private Word savedWord;
	
	/**
	 * The engine's real touch controller, captured when initialization runs; enableTouch puts it
	 * back after disableTouch installs the no-op controller.
	 */
	private ITouchController originalTouchController;
	
	private MenuActivity menuActivity;
	private GuestScoreboardDataObtainer guestScoreboardDataObtainer;
	/**
	 * Every game plus the menu keyed by tag, filled in createGamesResources; launchGame and the
	 * restore path look games up here.
	 */
	private Map<GameActivity.GameTag, GameActivity> games = new HashMap<GameActivity.GameTag, GameActivity>();
	private GameActivity currentGame;
	/**
	 * Learning game paused while an extra game runs; it is set in launchExtraGame and cleared once
	 * startResumedLearningGame resumes it.
	 */
	private LearningGameActivity learningGameInBackground;
	private BomberActivity bomberActivity;
	private InvadersActivity invadersActivity;
	private QuizActivity quizActivity;
	private SnakeActivity snakeActivity;
	private BalloonsActivity balloonsActivity;
	private PairsActivity pairsActivity;
	private MarmotsActivity marmotsActivity;
	private MemoryActivity memoryActivity;
	private BlocksActivity blocksActivity;
	private HelicopterActivity helicopterActivity;
	private BugsActivity bugsActivity;
	
	private TextureAtlasesPool textureAtlasesPool;
	/**
	 * Atlases obtained for the current game that have not yet reached the hardware; it is guarded
	 * by this object's monitor, and the current game may start only when it is empty.
	 */
	private Set<BuildableBitmapTextureAtlas> currentGameAtlasesToLoad = new HashSet<BuildableBitmapTextureAtlas>();
	
	private LearningCommonObjects learningCommonObjects;
	
	/**
	 * Action run when the user confirms the delete word dialog; it is cleared after running so it
	 * fires at most once per confirmation.
	 */
	private Runnable learnWordDeletedCallback;
	
	private AlertDialog noWordsDialog;
	private AlertDialog allWordsLearntTodayDialog;
	private AlertDialog learningCompletedDialog;
	private AlertDialog chooseLevelDialog;
	private AlertDialog languageListDialog;
	
	private AlertDialog gameLockedDialog;
	private AlertDialog gameBlockedOnRepetitionsDialog;
	private AlertDialog downloadResourcesDialog;
	private AlertDialog fewWordsLearntDialog;
	private AlertDialog autoShareDialog;
	private AlertDialog learnBlockedDialog;
	private AlertDialog buyOfferDialog;
	private AlertDialog batchUnlockDialog;
	/**
	 * Reason the last batch code redemption failed; handleUnlockError reports it in place of the
	 * key unlock's own error.
	 */
	private FailReason batchUnlockFailReason;
	private ProgressDialog verifyingUnlockKeyDialog;
	private AlertDialog deleteWordDialog;
	private AlertDialog reportTranslationErrorDialog;
	private TextFitTextViewAggr reportTranslationErrorDialogLabelsAggr;
	private TextFitTextViewAggr reportTranslationErrorDialogValuesAggr;
	private AlertDialog unlockConfirmationDialog;
	
	/**
	 * Set by the rate listener when the user gives a rating above 3.
	 */
	private boolean ratingActivityLaunched;
	
	private SocialLoginDialog scoreboardLoginDialog;
	/**
	 * Receives the outcome of whichever button the social login dialog uses; it is set before the
	 * dialog is shown.
	 */
	private SocialScoreboardDataObtainer.LoginCallback scoreboardLoginCallback;
	
	/**
	 * Catches Throwable so a failure while granting access or updating the menu is only logged.
	 */
	@Override
	protected void unlockAllItems() {
		try {
			onUnlockBought();
		}
		catch(Throwable ex) {
			Log.e("MainActivity", "unlockAllItems failed with exception: ", ex);
		}
	}
	
	@Override
	protected void unlockSomeItems(List<Integer> itemsIds) {
	}

	/**
	 * Lazily reopens the database whenever no open helper exists, closing a stale one first. An
	 * IOException or SQLiteException clears dbOpened and queues the database error dialog, but the
	 * new helper is still returned.
	 */
	public DBHelper getDBHelper() {
		if(dbHelper == null || !dbHelper.isDBOpen()) {
			if(dbHelper != null) {
				dbHelper.close();
			}
	
			dbHelper = new DBHelper(this);
			
			try {
				dbHelper.openDatabase(getDBFileBackuper());
				dbOpened = true;
			} catch (IOException e) {
				dbOpened = false;
				showDatabaseErrorDialog();
				Logger.w("onCreate", "db open failed with exception: " + e);
			} catch (SQLiteException e) {
				dbOpened = false;
				showDatabaseErrorDialog();
				Logger.w("onCreate", "db open failed with exception: " + e);
			}
		}
		
		return dbHelper;
	}

	public DBFileBackuper getDBFileBackuper() {
		return DBFileBackuper.getInstance();
	}
	
	public LoggerSP getLoggerSP() {
		return ((FiszkiApp) getApplication()).getLogger();
	}
	
	@Override
	public MyEngine getEngine() {
		return engine;
	}
	
	public Font getFont() {
		return font;
	}

	public Sound getClickSound() {
		return clickSound;
	}

	public TextureAtlasesPool getTextureAtlasesPool() {
		return textureAtlasesPool;
	}

	public GameActivity getCurrentGame() {
		return currentGame;
	}

	public LearningCommonObjects getLearningCommonObjects() {
		return learningCommonObjects;
	}
	
	public int getCurrentUserID() {
		return currentUserID;
	}
	
	/**
	 * Also stores the id as the last user, which initUserData reads on the next launch.
	 */
	public void setCurrentUserID(int currentUserID) {
		this.currentUserID = currentUserID;
		getDBHelper().getDBSelect().setLastUserID(currentUserID);
	}
	
	@Override
	public Locale getCurrentLocale() {
		return getLocale(currentLanguage);
	}

	/**
	 * A tag longer than two letters is split into language and country, for example "ENUS" becomes
	 * Locale("EN", "US"), while "DE" becomes Locale("DE").
	 */
	private Locale getLocale(String language) {
		if(language.length() > 2)
			return new Locale(language.substring(0, 2), language.substring(2, 4));
		else
			return new Locale(language);
	}

	public String getCurrentLanguage() {
		return currentLanguage;
	}

	/**
	 * Passes the same value as both old and new language, then updates the database, this
	 * activity, every game and finally the JVM and resource locale.
	 */
	public void setCurrentLanguage(String currentLanguage) {
		this.currentLanguage = currentLanguage;
		getDBHelper().getDBSelect().setLanguage(currentUserID, currentLanguage);
		onLanguageChanged(currentLanguage, currentLanguage);
		
		for(GameActivity game : games.values()) {
			game.onLanguageChanged(currentLanguage, currentLanguage);
		}
		updateDefaultLocale();
	}
	
	/**
	 * Sets both the JVM default locale and the application resources' configuration, so formatting
	 * and platform resources follow the chosen language.
	 */
	private void updateDefaultLocale() {
		Locale l = getLocale(currentLanguage);
		
		Locale.setDefault(l);
		android.content.res.Configuration config = new android.content.res.Configuration();
		config.locale = l;
		getApplicationContext().getResources().updateConfiguration(config, null);
	}
	
	public String getCurrentLanguageFullName() {
		return getLanguageFullName(currentLanguage);
	}
	
	/**
	 * Display name written in that language itself, such as "Deutsch" for "DE"; the language list
	 * uses it for each entry.
	 */
	private String getLanguageFullName(String languageTag) {
		Locale locale = getLocale(languageTag);
		return locale.getDisplayName(locale);
	}
	
	public boolean isMusicEnabled() {
		return getDBHelper().getDBSelect().isMusicEnabled(currentUserID);
	}
	
	public boolean isSoundEnabled() {
		return getDBHelper().getDBSelect().isSoundEnabled(currentUserID);
	}

	public Tracker getAnalyticsTracker() {
		return tracker;
	}
	
	public ScoreboardManager getScoreboardManager() {
		return scoreboardManager;
	}
	
	public Map<Integer, Level> getLevels() {
		return levels;
	}
	
	public Map<Integer, Subject> getSubjects() {
		return subjects;
	}
	
	/**
	 * True as soon as one selected level paired with one selected subject still has unlearnt words
	 * for that level; it returns false when nothing is selected.
	 */
	public boolean isWordsAvailable() {
		for(Level level : levels.values()) {
			if(level.isSelected()) {
				for(Subject subject : subjects.values()) {
					if(subject.isSelected() && subject.getLearntWordsCount(level.getLevelID()) < subject.getWordsCount(level.getLevelID())) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * With 20 words per day and 20 learnt today, this returns true; a count above the daily target
	 * also counts as done.
	 */
	public boolean isAllWordsLearntToday() {
		return getTodayLearntWordsCount() >= getWordsPerDay();
	}
	
	/**
	 * Counts words learnt on today's date string from CalendarHelper; the count is not filtered by
	 * user here.
	 */
	public int getTodayLearntWordsCount() {
		String today = CalendarHelper.dateAsString(Calendar.getInstance());
		return getDBHelper().getDBSelect().getLearntWordsCountFromDay(today);
	}

	public int getWordsPerDay() {
		return getDBHelper().getDBSelect().getWordsPerDay(currentUserID);
	}
	
	public int getAllLearntWordsCount() {
		return getDBHelper().getDBSelect().getAllLearntWordsCount();
	}

	public int getAllWordsCount() {
		return getDBHelper().getDBSelect().getAllWordsCount();
	}
	
	public int getPointsScoredByCurrentUser() {
		return HighscoresManager.getHighestScore(this, GameActivity.GameTag.ALL);
	}

	/**
	 * Compares all learnt words with all words in the database, independent of the selected levels
	 * and subjects.
	 */
	public boolean isLearningCompleted() {
		return getAllLearntWordsCount() >= getAllWordsCount();
	}
	
	/**
	 * Rebuilds the list only when the caller asks for an update and the cache is marked stale;
	 * otherwise it returns the cached list, which is null if no build has run yet.
	 */
	public List<Word> getWordsToLearn(boolean update) {
		if(update && updateWords) {
			String today = CalendarHelper.dateAsString(Calendar.getInstance());
			
			int todayLearnt = getDBHelper().getDBSelect().getLearntWordsCountFromDay(today);
			int wordsPerDay = getWordsPerDay();
	
			// Example: 20 words per day with 5 learnt today leaves 15 to fetch.
			int wordsLeft = wordsPerDay - todayLearnt;
			
			// The daily quota is already met, so an empty list is cached rather than querying the
			// database.
			if(wordsLeft <= 0) {
				wordsToLearn = new ArrayList<Word>();
			}
			else
			{
				// The selected sets come from the menu's sets menu, so this path needs
				// menuActivity, which createGamesResources creates.
				Set<Integer> selectedLevels = menuActivity.getSetsMenu().getSelectedLevelIds();
				Set<Integer> selectedSubjects = menuActivity.getSetsMenu().getSelectedSubjectIds();
				
				// Words already seen but not learnt come first. With 15 left and 10 old words
				// found, only 5 new words are requested below.
				List<Word> oldWords = getDBHelper().getDBSelect().getNotLearntOldWords(selectedLevels, selectedSubjects, wordsLeft);
				
				if(oldWords.size() < wordsLeft) {
					List<Word> newWords = getDBHelper().getDBSelect().getNotLearntNewWords(selectedLevels, selectedSubjects, Math.max(0, wordsLeft - oldWords.size()));
					oldWords.addAll(newWords);
				}
				
				// Default words are moved to the front, and the rest follow in random order.
				wordsToLearn = getShuffledWords(oldWords);
				
				if(savedWord != null) {
					if(selectedLevels.contains(savedWord.getLevelID()) && selectedSubjects.contains(savedWord.getSubjectID())) {
						// When the list is already full, the last word is dropped so that putting
						// the saved word in front keeps the size at wordsLeft.
						if(wordsToLearn.size() == wordsLeft)
							wordsToLearn.remove(wordsToLearn.size()-1);
						
						wordsToLearn.add(0, savedWord);
						savedWord = null;
					}
				}
			}
	
			// Marks the cache fresh, so later calls return this same list until something sets
			// updateWords again.
			setUpdateWords(false);
		}
		
		return wordsToLearn;
	}
	
	/**
	 * Splits the words into default and non-default groups, shuffles each group separately and
	 * returns the default words first. For example, [a, D1, b, D2] gives D1 and D2 in random
	 * order, then a and b in random order.
	 */
	private List<Word> getShuffledWords(List<Word> words) {
		List<Word> result;
		
		// shuffle non-default words
		result = new ArrayList<Word>();
		for(Word w : words) {
			if(!w.isDefault())
				result.add(w);
		}
		
		Collections.shuffle(result);
		
		// shuffle default words and place them on the beginning of result list
		List<Word> defaultWords = new ArrayList<Word>();
		for(Word w : words) {
			if(w.isDefault())
				defaultWords.add(w);
		}
		
		Collections.shuffle(defaultWords);
		
		defaultWords.addAll(result);
		
		return defaultWords;
	}
	
	public boolean isUpdateWords() {
		return updateWords;
	}

	public void setUpdateWords(boolean updateWords) {
		this.updateWords = updateWords;
	}
	
	/**
	 * The daily repetition counter rolls over at 04:00. At 02:30 this returns 04:00 of the
	 * previous day, and at 10:00 it returns 04:00 of today.
	 */
	private Calendar getLastRepetitionCountResetDate() {
		Calendar result = Calendar.getInstance();
		
		if(result.get(Calendar.HOUR_OF_DAY) < 4)
			result.add(Calendar.DAY_OF_MONTH, -1);
		
		result.set(Calendar.HOUR_OF_DAY, 4);
		result.set(Calendar.MINUTE, 0);
		result.set(Calendar.SECOND, 0);
		
		return result;
	}
	
	/**
	 * Resets today's repetition count to 0 and stamps the current date-time when no date is stored
	 * yet or the stored one falls before the last 04:00 reset point; otherwise it leaves the count
	 * alone.
	 */
	public void updateLastRepetitionInfo() {
		String lastRepetitionDate = getDBHelper().getDBSelect().getLastRepetitionDate(currentUserID);
		
		boolean sameDay;
		if(lastRepetitionDate == null || lastRepetitionDate.length() == 0)
			sameDay = false;
		else
			sameDay = !CalendarHelper.dateTimeFromString(lastRepetitionDate).before(getLastRepetitionCountResetDate());
		
		if(!sameDay) {
			String todayDateTime = CalendarHelper.dateTimeAsString(Calendar.getInstance());
			getDBHelper().getDBSelect().setLastRepetitionDate(currentUserID, todayDateTime);
			getDBHelper().getDBSelect().setTodayRepetitionsCount(currentUserID, 0);
		}
	}
	
	public int getTodayRepetitionsCount() {
		return getDBHelper().getDBSelect().getTodayRepetitionsCount(currentUserID);
	}
	
	@Override
	protected void onUnlockSomeItems() {
	}

	@Override
	protected void onUnlockAllItems() {
	}

	/**
	 * A purchase always grants FULL access, but the confirmation dialog appears only when the
	 * access level actually changed, so repeated purchase callbacks do not show it again.
	 */
	@Override
	protected void onUnlockBought() {
		User.UserAccess previousAccess = getDBHelper().getDBSelect().getUserAccess(currentUserID);
		User.UserAccess newAccess = User.UserAccess.FULL; // if user bought all items we set full access

		getDBHelper().getDBSelect().setUserAccess(currentUserID, newAccess);
		
		if(previousAccess != newAccess) {
			showUnlockConfirmationDialog();
		}
		
		// The menu refreshes its word access, game locks and buy buttons after the database write,
		// so it reads the new access level.
		menuActivity.onWordsAccessBought();
		menuActivity.updateGamesLockedStatus();
		menuActivity.updateBuyButtonsVisibility();
		
		// dismissDialog throws IllegalArgumentException for a dialog that was never shown, which
		// is the normal case when the purchase did not start from the buy offer.
		try {
			dismissDialog(BUY_OFFER_DIALOG);
		} catch (IllegalArgumentException e) {
			Logger.i("MainActivity", "dismissing buy offer dialog has failed");
		}
	}
	
	/**
	 * The access level decides whether the buy offer applies; getUserAccess must return a value
	 * for the current user.
	 */
	public boolean isBuyOfferNecessary() {
		User.UserAccess userAccess = getDBHelper().getDBSelect().getUserAccess(currentUserID);
		return userAccess.isShowBuyOfferNecessary();
	}
	
	/**
	 * Posts the toast to the UI thread, since billing callbacks are not assumed to arrive on it.
	 */
	@Override
	protected void onBillingNotSupported() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString("billing_not_supported"), Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Posts showDialog to the UI thread so any thread, including the engine's update thread, can
	 * request a dialog; nothing is shown once the activity is finishing.
	 */
	private void showDialogUI(final int dialog, final Bundle tag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!isFinishing()) {
			        showDialog(dialog, tag);
				}
			}
		});
	}
	
	private void showDialogUI(final int dialog) {
		showDialogUI(dialog, null);
	}
	
	public void showDatabaseErrorDialog() {
		showDialogUI(DATABASE_ERROR_DIALOG);
	}
	
	public void showChooseLevelDialog() {
		showDialogUI(CHOOSE_LEVEL_DIALOG);
	}
	
	public void showNoWordsToLearnDialog() {
		showDialogUI(NO_WORDS_TO_LEARN_DIALOG);
	}

	public void showAllWordsLearntTodayDialog() {
		showDialogUI(ALL_WORDS_LEARNT_TODAY_DIALOG);
	}

	public void showLearningCompletedDialog() {
		showDialogUI(LEARNING_COMPLETED_DIALOG);
	}
	
	/**
	 * Reads the learnt count now and packs both numbers into the Bundle that onPrepareDialog
	 * formats into the message.
	 */
	public void showGameLockedDialog(int wordsToUnlock) {
		int learntWordsCount = getAllLearntWordsCount();
		
		Bundle args = new Bundle();
		args.putInt(GAME_LOCKED_DIALOG_LEARNT_KEY, learntWordsCount);
		args.putInt(GAME_LOCKED_DIALOG_TO_UNLOCK_KEY, wordsToUnlock);
		
		showDialogUI(GAME_LOCKED_DIALOG, args);
	}

	public void showGameBlockedOnRepetitionsDialog() {
		int todayRepetitionsCount = getTodayRepetitionsCount();
		
		Bundle args = new Bundle();
		args.putInt(GAME_BLOCKED_ON_REPETITIONS_DIALOG_REPETITIONS_KEY, todayRepetitionsCount);

		showDialogUI(GAME_BLOCKED_ON_REPETITIONS_DIALOG, args);
	}
	
	public void showDownloadResourcesDialog() {
		showDialogUI(DOWNLOAD_RESOURCES_DIALOG);
	}
	
	public void showFewWordsLearntDialog() {
		showDialogUI(FEW_WORDS_LEARNT_DIALOG);
	}
	
	/**
	 * Calls showDialog directly rather than through showDialogUI, so it must run on the UI thread,
	 * as it does from onCreate.
	 */
	public void showLanguageListDialog() {
		showDialog(LANGUAGE_LIST_DIALOG);
	}
	
	public void showAutoShareDialog() {
		showDialogUI(AUTO_SHARE_DIALOG);
	}
	
	/**
	 * Stores the callback first, because the buttons wired in onPrepareDialog read it when they
	 * are clicked.
	 */
	public void showSocialLoginDialog(SocialScoreboardDataObtainer.LoginCallback callback) {
		scoreboardLoginCallback = callback;
		showDialogUI(SOCIAL_LOGIN_DIALOG);
	}
	
	public void showLearnBlockedDialog() {
		showDialogUI(LEARN_BLOCKED_DIALOG);
	}
	
	/**
	 * Shows buy offer dialog if the current user's access requires it
	 * @return <code>true</code> if buy offer dialog is needed and has been displayed
	 */
	public boolean showBuyOfferDialogIfNecessary() {
		if(isBuyOfferNecessary()) {
			showDialogUI(BUY_OFFER_DIALOG);
			return true;
		}
		return false;
	}
	
	public void showBatchUnlockDialog() {
		showDialogUI(BATCH_UNLOCK_DIALOG);
	}
	
	/**
	 * The spinner stays up while the batch code is redeemed; each redemption callback dismisses
	 * it.
	 */
	public void showVerifyingUnlockKeyDialog() {
		showDialogUI(VERIFYING_UNLOCK_KEY_DIALOG);
	}

	/**
	 * Any exception is swallowed, because both redemption callbacks and later flows may try to
	 * dismiss a dialog that is already gone.
	 */
	public void dismissVerifyingUnlockKeyDialog() {
		try {
			dismissDialog(VERIFYING_UNLOCK_KEY_DIALOG);
		} catch(Exception ex) {
			// This dialog can be already dismissed
			Logger.i("MainActivity", "Dismissing verifyingUnlockKeyDialog has failed");
		}
	}
	
	/**
	 * While the user has not hidden this dialog, the callback is stored and runs only after the
	 * user confirms. Once hidden, the callback runs at once with no prompt, and a null callback is
	 * allowed.
	 */
	public void showLearnDeleteWordDialogIfNecessary(Runnable learnWordDeletedCallback) {
		boolean show = !getDBHelper().getDBSelect().isLearnWordDeleteDialogHidden(currentUserID);
		if(show) {
			this.learnWordDeletedCallback = learnWordDeletedCallback;
			showDialogUI(DELETE_WORD_DIALOG);
		}
		else {
			if(learnWordDeletedCallback != null)
				learnWordDeletedCallback.run();
		}
	}

	private static final String REPORT_TRANSLATION_ERROR_WORD_KEY = "reportTranslationErrorWord";
	/**
	 * The word travels in the Bundle, so onPrepareDialog can fill in the word, its translation and
	 * its ids on each show.
	 */
	public void showTranslationErrorDialog(Word word) {
		final Bundle args = new Bundle();
		args.putSerializable(REPORT_TRANSLATION_ERROR_WORD_KEY, word);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!isFinishing()) {
					showDialog(REPORT_TRANSLATION_ERROR_DIALOG, args);
					// The resets must follow showDialog, because the aggregator fields are created
					// in onCreateDialog on the first show; resetting returns the shared text size
					// to 50 before the new texts are fitted.
					reportTranslationErrorDialogLabelsAggr.reset(50f);
					reportTranslationErrorDialogValuesAggr.reset(50f);
				}
			}
		});
	}
	
	public void showUnlockConfirmationDialog() {
		showDialogUI(UNLOCK_CONFIRMATION_DIALOG);
	}
	
	/**
	 * Does nothing and returns false when the database is closed or the rate dialog's hide flag is
	 * set. Otherwise it queues the dialog on the UI thread and returns true before the dialog
	 * appears.
	 */
	@Override
	public boolean showRateDialogIfPossible(final boolean finishAfterEverShown) {
		if (dbOpened && !isHideFlagSet()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// Only when the activity is to finish after the dialog does a rating above 3
                	// get recorded; otherwise any earlier listener is removed.
                	if(finishAfterEverShown) {
	                	// remember that the user went on to rate the app
	                	MainActivity.this.setOnRateListener(new OnRateListener() {
	                		@Override
	                		public void onRate(int rate, boolean resetPendingFlag) {
	                			if(rate > 3) {
	                				ratingActivityLaunched = true;
	                			}
	                		}
	                	});
                	}
                	else {
                		MainActivity.this.setOnRateListener(null);
                	}
                    
                    showRateDialog(getString("rate_dialog_message"), getString("rate_dialog_low_rate"), 3, 100, getString("rate_dialog_dont_show"),
                            getString("rate_dialog_rate_button"), finishAfterEverShown);
                }
            });
            return true;
        } else {
            return false;
        }
	}
	
	public void showUnlockDialog() {
		showBatchUnlockDialog();
	}
	
	/**
	 * After a failed batch redemption the stored batch reason takes over error reporting, and
	 * returning true tells the base class the error was handled; without a stored reason the base
	 * class's own error handling runs.
	 */
	@Override
	protected boolean handleUnlockError(KeyModuleTask.KeyModuleResult result) {
		if(batchUnlockFailReason != null) {
			handleBatchError(batchUnlockFailReason);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * The error callbacks below only toast a translated message, so they may be called from any
	 * thread.
	 */
	@Override
	protected void onServerError() {
		toastOnUIThread(getString("unlock_server_error"));
	}

	@Override
	protected void onConnectionError() {
		toastOnUIThread(getString("unlock_connection_error"));
	}

	@Override
	protected void onDeviceError() {
		toastOnUIThread(getString("unlock_device_error"));
	}

	@Override
	protected void onHashError() {
		toastOnUIThread(getString("unlock_hash_error"));
	}

	@Override
	protected void onKeyError() {
		toastOnUIThread(getString("unlock_key_error"));
	}

	@Override
	protected void onMalformedKeyError() {
		toastOnUIThread(getString("unlock_malformed_key"));
	}
	
	/**
	 * Looks the tag up in the translation map and returns the text for the current language; the
	 * map must be loaded and contain the tag.
	 */
	public String getString(String tag) {
		return strings.get(tag).getTranslation(currentLanguage);
	}

	/**
	 * Only starting and resuming check the user's sound or music setting; pause, stop and release
	 * run regardless, so audio started before the setting changed can still be stopped.
	 */
	public void playSound(BaseAudioEntity sound) {
		if(isSoundEnabled()) {
			playAudio(sound);
		}
	}

	public void resumeSound(BaseAudioEntity sound) {
		if(isSoundEnabled()) {
			resumeAudio(sound);
		}
	}

	public void pauseSound(BaseAudioEntity sound) {
		pauseAudio(sound);
	}

	public void stopSound(BaseAudioEntity sound) {
		stopAudio(sound);
	}

	public void releaseSound(BaseAudioEntity sound) {
		releaseAudio(sound);
	}
	
	public void playMusic(Music music) {
		if(isMusicEnabled()) {
			playAudio(music);
		}
	}
	
	public void resumeMusic(Music music) {
		if(isMusicEnabled()) {
			resumeAudio(music);
		}
	}
	
	public void pauseMusic(Music music) {
		pauseAudio(music);
	}
	
	public void stopMusic(Music music) {
		stopAudio(music);
	}

	public void releaseMusic(Music music) {
		releaseAudio(music);
	}

	/**
	 * Every audio helper skips null or already released entities, so callers may pass resources
	 * that were never created or were already freed.
	 */
	private void playAudio(BaseAudioEntity audio) {
		if(audio != null && !audio.isReleased()) {
			audio.play();
		}
	}
	
	private void resumeAudio(BaseAudioEntity audio) {
		if(audio != null && !audio.isReleased()) {
			audio.resume();
		}
	}
	
	private void pauseAudio(BaseAudioEntity audio) {
		if(audio != null && !audio.isReleased()) {
			audio.pause();
		}
	}
	
	private void stopAudio(BaseAudioEntity audio) {
		if(audio != null && !audio.isReleased()) {
			audio.stop();
		}
	}
	
	/**
	 * Stops the entity before releasing it, and returns early for one already released, so a
	 * second release call does nothing.
	 */
	private void releaseAudio(BaseAudioEntity audio) {
		if(audio != null && !audio.isReleased()) {
			audio.stop();
			audio.release();
		}
	}
	
	/**
	 * Vibrates for 500 ms when the user's setting allows it; an IllegalStateException from the
	 * engine is only logged.
	 */
	public void vibrate() {
		if(getDBHelper().getDBSelect().isVibrationEnabled(getCurrentUserID())) {
			try {
				getEngine().vibrate(500L);
			}
			catch(IllegalStateException e) {
				Logger.i("vibration", "" + e);
			}
		}
	}
	
	/**
	 * Opens the policy page only if some activity resolves the VIEW intent, which avoids
	 * ActivityNotFoundException. The return value tells the caller whether anything was launched.
	 */
	public boolean showPrivacyPolicyPage() {
		Uri uri = Uri.parse("http://company.example/privacy-policy.html");

		Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);

		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(myIntent, 0);
		boolean isIntentSafe = list.size() > 0;

		if (isIntentSafe) {
			startActivity(myIntent);
		} 
		
		return isIntentSafe;
	}
	
	/**
	 * Each pause dialog button plays the click sound before the base class handles the press.
	 */
	@Override
	protected void onPauseResumeButtonClicked() {
		playSound(clickSound);
		super.onPauseResumeButtonClicked();
	}
	
	@Override
	protected void onPauseRestartButtonClicked() {
		playSound(clickSound);
		super.onPauseRestartButtonClicked();
	}
	
	@Override
	protected void onPauseSkipButtonClicked() {
		playSound(clickSound);
		super.onPauseSkipButtonClicked();
	}
	
	@Override
	protected void onPauseMenuButtonClicked() {
		playSound(clickSound);
		super.onPauseMenuButtonClicked();
	}
	
	/**
	 * Creates every game object and registers all of them, menu included, in the games map. It
	 * then picks the current and background games from the save, or the menu when there is none,
	 * loads their resources and builds the shared overlays. It runs on the update thread during
	 * initialization and needs textureAtlasesPool and font from onCreateResources.
	 */
	private void createGamesResources() {
		menuActivity = new MenuActivity(this);
		bomberActivity = new BomberActivity(this);
		invadersActivity = new InvadersActivity(this);
		quizActivity = new QuizActivity(this);
		snakeActivity = new SnakeActivity(this);
		balloonsActivity = new BalloonsActivity(this);
		pairsActivity = new PairsActivity(this);
		marmotsActivity = new MarmotsActivity(this);
		memoryActivity = new MemoryActivity(this);
		blocksActivity = new BlocksActivity(this);
		helicopterActivity = new HelicopterActivity(this);
		bugsActivity = new BugsActivity(this);
		
		for(GameActivity game : new GameActivity[] { bomberActivity, invadersActivity, quizActivity, snakeActivity, balloonsActivity, pairsActivity,
				marmotsActivity, memoryActivity, blocksActivity, helicopterActivity, bugsActivity, menuActivity }) {
			games.put(game.getTag(), game);
		}
		
		// On restore the saved tag picks the current game, and a saved background tag brings back
		// the paused learning game with a cast to LearningGameActivity.
		if(save != null && save.currentGameTag != null) {
			currentGame = games.get(save.currentGameTag);
			getLoggerSP().log("MainActivity createGamesResources currentGame=" + (currentGame != null ? currentGame.getTag() : null));
			if(save.learningGameInBackgroundTag != null) {
				learningGameInBackground = (LearningGameActivity) games.get(save.learningGameInBackgroundTag);
			}
		}
		else {
			currentGame = menuActivity;
			getLoggerSP().log("MainActivity createGamesResources currentGame=menuActivity explicit");
		}
		
		learningCommonObjects = new LearningCommonObjects(this);
		// Restores the recent question ids so the next questions avoid the ones asked before
		// recreation.
		if(save != null && save.lastQuestionIds != null) {
			learningCommonObjects.getLastWordsIDs().load(save.lastQuestionIds);
		}
		
		// The background game and the menu are loaded before the current game, so their atlases
		// enter the pending set before the clear below.
		if(learningGameInBackground != null) {
			learningGameInBackground.loadResources(true);
		}
		
		if(currentGame != menuActivity) {
			menuActivity.loadResources(true);
		}
		
		// Clearing here leaves only the current game's atlases in the pending set, so the start
		// waits for that game alone.
		currentGameAtlasesToLoad.clear();
		currentGame.loadResources(true);
		
		gamesWheelTextureAtlas = textureAtlasesPool.obtainGamesWheelAtlas();
		
		gamesWheel = new GamesWheel(0f, 0f, gamesWheelTextureAtlas, getAssets(), this.getVertexBufferObjectManager(), this,
				new GamesWheel.WheelItem[] {
					new GamesWheel.WheelItem(GameActivity.GameTag.NONE, 50),
					new GamesWheel.WheelItem(GameActivity.GameTag.MEMORY, 0),
					new GamesWheel.WheelItem(GameActivity.GameTag.BUGS, 0),
					
					new GamesWheel.WheelItem(GameActivity.GameTag.NONE, -50),
					new GamesWheel.WheelItem(GameActivity.GameTag.HELICOPTER, 0),
					new GamesWheel.WheelItem(GameActivity.GameTag.BLOCKS, 0),
				});
		
		resultDialogTextureAtlas = textureAtlasesPool.obtainResultDialogAtlas();
		
		resultDialog = new ResultDialog(0f, 0f, resultDialogTextureAtlas, getAssets(), this.getVertexBufferObjectManager(), this);
		
		tutorialTextureAtlas = textureAtlasesPool.obtainTutorialAtlas();
		
		tutorial = new Tutorial(0f, 0f, tutorialTextureAtlas, this.getAssets(), this.getVertexBufferObjectManager(), this, font, 0.6f);
		
		tapToStartScene = new TapToStartScene(getFont(), this.getVertexBufferObjectManager(), this);
		
		loadingScene = new LoadingScene(getFont(), this.getVertexBufferObjectManager(), this);
		
		// The base path must be set before createSoundFromAsset, which resolves "click.ogg"
		// against it; a failure is only logged and leaves clickSound null, which playSound
		// tolerates.
		SoundFactory.setAssetBasePath("sfx/gui/");
		
		try {
			clickSound = SoundFactory.createSoundFromAsset(this.getEngine().getSoundManager(), this, "click.ogg");
		} catch (final IOException e) {
			Debug.e(e);
		}
	}

	/**
	 * Builds scenes in the same order resources were loaded, then applies saved state. The
	 * background game and the menu get scenes but release their resources at once, because only
	 * the current game is displayed.
	 */
	private void createGamesScenes() {
		if(learningGameInBackground != null) {
			createGameScene(learningGameInBackground);
	
			learningGameInBackground.cleanResources();
		}
		
		if(currentGame != menuActivity) {
			createGameScene(menuActivity);
			
			menuActivity.cleanResources();
		}
		
		createGameScene(currentGame);

		if(save != null) {
			if(learningGameInBackground != null) {
				// The background state is loaded with texture loading off, since that game's
				// resources were just released.
				save.learningGameInBackgroundSave.setLoadTextures(false);
				learningGameInBackground.load(save.learningGameInBackgroundSave);
				// Marks the restored current game as an extra game, so finishing it leads back to
				// the paused learning game.
				currentGame.setLaunchedAsExtra(true);
			}
			
			// A restored non-menu game gets the saved menu state and one fast prestart.
			if(currentGame.getTag() != GameActivity.GameTag.MENU) {
				if(save.menuSave != null) {
					menuActivity.load(save.menuSave);
				}
				currentGame.setOneTimeFastPrestartEnabled(true);
			}

			if(save.gameSave != null) {
				// The saved overlay flags go to the game before its state loads, and
				// startCurrentGame later uses the same flags to decide whether the tutorial or
				// tap-to-start may show again.
				currentGame.setResultDialogShownFromSave(save.gameSave.isResultDialogShown());
				currentGame.setTutorialShown(save.gameSave.isTutorialShown());
				currentGame.setTapToStartShown(save.gameSave.isTapToStartShown());
				
				currentGame.load(save.gameSave);
			}
		}
	}
	
	/**
	 * The shared physics world has to be attached before create builds the game's scene.
	 */
	private void createGameScene(GameActivity game) {
		game.setPhysicsWorld(getPhysicsWorld());
		game.create();
	}
	
	/**
	 * Runs before onCreateScene and before initialization, so the font, shader, atlas pool and
	 * splash atlas it creates exist when games load.
	 */
	@Override
	protected void onCreateResources() {
		getLoggerSP().log("MainActivity onCreateResources");
		
		textureAtlasesPool = new TextureAtlasesPool(this.getTextureManager(), 1, 3, 2);
		
		// The listener runs under this activity's monitor, the same lock startCurrentGame and
		// startResumedLearningGame take. Every atlas obtained is added to the pending set, and
		// each one that reaches the hardware is removed, after which both start methods are tried
		// again. Whichever call finds the set empty and its ready flag set performs the start.
		textureAtlasesPool.setTextureAtlasesPoolListener(new TextureAtlasesPool.ITextureAtlasesPoolListener() {
			
			@Override
			public void onObtainAtlas(BuildableBitmapTextureAtlas atlas) {
				synchronized(MainActivity.this) {
					currentGameAtlasesToLoad.add(atlas);
				}
			}
			
			@Override
			public void onAtlasLoadedToHardware(BuildableBitmapTextureAtlas atlas) {
				synchronized(MainActivity.this) {
					currentGameAtlasesToLoad.remove(atlas);

					startCurrentGame();
					startResumedLearningGame();
				}
			}
		});
		
		FontFactory.setAssetBasePath("font/");
		
		font = FontFactory.createFromAsset(this.getFontManager(), this.getTextureManager(), 512, 512, TextureOptions.BILINEAR, this.getAssets(), "ubuntu.ttf", BASE_FONT_SIZE, true, Color.WHITE_ABGR_PACKED_INT);
		// Renders digits and ASCII letters into the 512x512 font texture ahead of time; other
		// characters are added when first drawn.
		font.prepareLetters("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray());
		font.load();
		
		// Registers the shader that the quiz's ColorWhiteShader instance supplies, before any
		// scene can use it.
		getShaderProgramManager().loadShaderProgram(ColorWhiteShader.getInstance());

		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
		
		splashTextureAtlas = textureAtlasesPool.obtainSplashAtlas();
		splashLogoTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(splashTextureAtlas, this.getAssets(), "splash_logo.png");

		try {
			splashTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
		} catch (final ITextureAtlasBuilder.TextureAtlasBuilderException e) {
			Debug.e(e);
		}
	}

	/**
	 * Shows only a black full-screen rectangle with the logo; the games replace this scene after
	 * initialization.
	 */
	@Override
	protected Scene onCreateScene() {
		super.onCreateScene();

		splashScene = new Scene();

		splashBackground = new Rectangle(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT, this.getVertexBufferObjectManager());
		splashBackground.setColor(Color.BLACK);
		splashScene.attachChild(splashBackground);

		// Centers the logo: with an 800-wide camera and a 300-wide logo, x = (800 - 300) / 2 =
		// 250, and y follows the same rule.
		splashLogoSprite = new Sprite((splashBackground.getWidth() - splashLogoTextureRegion.getWidth()) / 2f, (splashBackground.getHeight() - splashLogoTextureRegion.getHeight()) / 2f, splashLogoTextureRegion, this.getVertexBufferObjectManager());
		splashScene.attachChild(splashLogoSprite);
		
		return splashScene;
	}

	/**
	 * Loads the last user and that user's language. With no stored language it falls back to the
	 * system locale, then to its first two letters, then to "ES", and applies it with a null old
	 * language.
	 */
	private void initUserData() {
		currentUserID = getDBHelper().getDBSelect().getLastUserID();

		currentLanguage = getDBHelper().getDBSelect().getLanguage(currentUserID);
		
		// default locale language
		if(currentLanguage == null || currentLanguage.length() == 0) {
			// Example: a system locale de_AT gives "DEAT". If that is not listed, "DE" is tried,
			// and if that is not listed either, "ES" is used.
			currentLanguage = (Locale.getDefault().getLanguage() + Locale.getDefault().getCountry()).toUpperCase();
			if(!Arrays.asList(Configuration.LANGUAGES).contains(currentLanguage)) {
				currentLanguage = currentLanguage.substring(0, 2); // first two letters
				if(!Arrays.asList(Configuration.LANGUAGES).contains(currentLanguage)) {
					currentLanguage = "ES";
				}
			}
		}
		
		onLanguageChanged(null, currentLanguage);
		updateDefaultLocale();
	}
	
	/**
	 * Each case builds its dialog once and stores it in a field that onPrepareDialog later fills
	 * with translated texts. The single-space titles, messages and button labels only keep those
	 * parts in place until then.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATABASE_ERROR_DIALOG:
			// Uses fixed English text instead of getString, because the translation map comes from
			// the database that failed to open; closing or cancelling finishes the activity.
			return new AlertDialog.Builder(MainActivity.this)
				.setTitle("Error")
				.setMessage("Error during deployment of application. Make sure you have at least 5 MB free space in Internal Storage.")
				.setNeutralButton("Close", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
		        .create();
		
		case CHOOSE_LEVEL_DIALOG: {
			// Lists the levels in the iteration order of the levels map, and each row shows the
			// level's name in the current language.
			final ArrayAdapter<Level> levelAdapter = new ArrayAdapter<Level>(this, android.R.layout.select_dialog_singlechoice, levels.values().toArray(new Level[0])) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView textView = (TextView) super.getView(position, convertView, parent);
					Level item = getItem(position);
					textView.setText(item.getLocalizedName(currentLanguage));
					
					return textView;
				}
			};
			
			chooseLevelDialog = new AlertDialog.Builder(this).setTitle(" ").setCancelable(false)
	        .setAdapter(levelAdapter, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	Level level = levelAdapter.getItem(which);
	            	menuActivity.getSetsMenu().onLevelSelectionChanged(level.getLevelID(), true, true);
	            }
	        }).create();
			
			// Restores the saved touch controller when the level list closes.
			chooseLevelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					enableTouch();
				}
			});

			return chooseLevelDialog;
		}
		
		case NO_WORDS_TO_LEARN_DIALOG:
			noWordsDialog = new AlertDialog.Builder(MainActivity.this)
				.setTitle(" ")
				.setMessage(" ")
		        .setPositiveButton(" ", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	// Menu navigation from dialog buttons is posted to the engine's update
			        	// thread, where menu scenes are changed.
			        	runOnUpdateThread(new Runnable() {
			        		public void run() {
			        			menuActivity.openSetsMenu();
			        		}
			        	});
			        }
		        })				
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
			        	menuActivity.onBackPressed();
					}
				})
		        .create();
		
			return noWordsDialog;
			
		case ALL_WORDS_LEARNT_TODAY_DIALOG:
			allWordsLearntTodayDialog = new AlertDialog.Builder(MainActivity.this)
				.setMessage(" ")
				.setPositiveButton(" ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
			        	runOnUpdateThread(new Runnable() {
			        		public void run() {
			        			menuActivity.onBackPressed();
			        			menuActivity.openGamesMenu();
			        		}
			        	});
					}
				})
				.setNeutralButton(" ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
			        	runOnUpdateThread(new Runnable() {
			        		public void run() {
			        			menuActivity.openLearnHistoryMenu();
			        		}
			        	});
					}
				})
				.setNegativeButton(" ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
			        	runOnUpdateThread(new Runnable() {
			        		public void run() {
			        			menuActivity.openSettingsMenu();
			        		}
			        	});
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
			        	menuActivity.onBackPressed();
					}
				})
				.create();
			
			return allWordsLearntTodayDialog;
			
		case LEARNING_COMPLETED_DIALOG:
			learningCompletedDialog = new AlertDialog.Builder(MainActivity.this)
		        .setMessage(" ")
		        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	runOnUpdateThread(new Runnable() {
			        		public void run() {
			        			menuActivity.onBackPressed();
			        		}
			        	});
			        }
		        })
				.setNegativeButton(" ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
			        	runOnUpdateThread(new Runnable() {
			        		public void run() {
			        			menuActivity.openLearnHistoryMenu();
			        		}
			        	});
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
			        	menuActivity.onBackPressed();
					}
				})
		        .create();
			
			return learningCompletedDialog;
			
		case GAME_LOCKED_DIALOG:
			gameLockedDialog = new AlertDialog.Builder(MainActivity.this)
				.setTitle(" ")
				.setMessage(" ")
		        .setPositiveButton("Ok", null)
				.setNegativeButton(" ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						purchaseUnlockingItem();
					}
				})
		        .create();
		
			return gameLockedDialog;
			
		case GAME_BLOCKED_ON_REPETITIONS_DIALOG:
			gameBlockedOnRepetitionsDialog = new AlertDialog.Builder(MainActivity.this)
				.setTitle(" ")
				.setMessage(" ")
		        .setPositiveButton("Ok", null)
		        .create();
		
			return gameBlockedOnRepetitionsDialog;
			
		case DOWNLOAD_RESOURCES_DIALOG:
			downloadResourcesDialog = new AlertDialog.Builder(MainActivity.this)
				.setMessage(" ")
				.setPositiveButton(" ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Downloading runs on a new thread, because it queries running services
						// and parses the resource list before starting the service.
						new Thread(new Runnable() {
							@Override
							public void run() {
								downloadResources();
							}
						}).start();
					}
				})
				.setNegativeButton(" ", null)
		        .create();
		
			return downloadResourcesDialog;
			
		case FEW_WORDS_LEARNT_DIALOG:
			fewWordsLearntDialog = new AlertDialog.Builder(MainActivity.this)
				.setMessage(" ")
				.setPositiveButton(" ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						runOnUpdateThread(new Runnable() {
			        		public void run() {
			        			menuActivity.openLearnMenu();
			        		}
			        	});
					}
				})
				.setNegativeButton(" ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						runOnUpdateThread(new Runnable() {
			        		public void run() {
			        			menuActivity.openGamesMenu();
			        		}
			        	});
					}
				})
		        .create();
		
			return fewWordsLearntDialog;
			
		case LANGUAGE_LIST_DIALOG: {
			final ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, Configuration.LANGUAGES) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					TextView textView = (TextView) super.getView(position, convertView, parent);
					String item = getItem(position);
					textView.setText(getLanguageFullName(item));
					
					return textView;
				}
			};
			
			// Not cancelable, so the user has to pick a language, and initialization waits while
			// the language is still "ES".
			languageListDialog = new AlertDialog.Builder(this).setTitle(" ").setCancelable(false)
					.setAdapter(languageAdapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Applies the chosen language and retries initialization, which may
							// now go ahead because the language is no longer "ES".
							setCurrentLanguage(languageAdapter.getItem(which));
							initGameIfReady();
						}
					}).create();
			
			return languageListDialog;
		}
		
		case AUTO_SHARE_DIALOG:
			autoShareDialog = new AlertDialog.Builder(MainActivity.this)
				.setTitle(" ")
				.setMessage(" ")
				.setCancelable(false)
				.setPositiveButton(" ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Either choice marks the user as notified, which
						// autoShareScoreIfNecessary requires; only enabling shares the score at
						// once.
						getDBHelper().getDBSelect().setAutoShareNotified(getCurrentUserID());
						menuActivity.getSettingsMenu().setAutoShareEnabled(true);
						autoShareScoreIfNecessary();
					}
				})
				.setNegativeButton(" ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getDBHelper().getDBSelect().setAutoShareNotified(getCurrentUserID());
						menuActivity.getSettingsMenu().setAutoShareEnabled(false);
					}
				})
		       .create();
		
			return autoShareDialog;
			
		case SOCIAL_LOGIN_DIALOG:
			scoreboardLoginDialog = new SocialLoginDialog(MainActivity.this);
			return scoreboardLoginDialog;
			
		case LEARN_BLOCKED_DIALOG:
			learnBlockedDialog = new AlertDialog.Builder(MainActivity.this)
				.setTitle(" ")
				.setMessage(" ")
				.setCancelable(false)
				.setPositiveButton(" ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						purchaseUnlockingItem();
					}
				})
				.setNegativeButton(" ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						runOnUpdateThread(new Runnable() {
			        		public void run() {
			        			menuActivity.onBackPressed();
			        		}
			        	});
					}
				})
				.create();
			
			return learnBlockedDialog;
			
		case BUY_OFFER_DIALOG:
			buyOfferDialog = new AlertDialog.Builder(MainActivity.this)
				.setTitle(" ")
				.setMessage(" ")
				.setPositiveButton(" ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						purchaseUnlockingItem();
					}
				})
				.setNeutralButton(" ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showUnlockDialog();
					}
				})
				.setNegativeButton(" ", null)
				.create();
			
			return buyOfferDialog;
			
		case BATCH_UNLOCK_DIALOG:
			// The input view lives only in this dialog instance, and the positive button reads it
			// when clicked.
			final EditText keyInput = new EditText(this);
			
			batchUnlockDialog = new AlertDialog.Builder(MainActivity.this)
				.setTitle(" ")
				.setMessage(" ")
				.setView(keyInput)
				.setPositiveButton(" ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String key = keyInput.getText().toString();
						// An empty entry counts as a malformed key and stops the process before
						// any network request.
						if(key == null || key.length() == 0) {
							onMalformedKeyError();
							return;
						}

						// try the key as a batch code first, then as an unlock key
						showVerifyingUnlockKeyDialog();
						unlockWithBatchCode(key, false, new BatchCodeListener() {
							@Override
							public void onRedeemCodeSuccess(String code, Offer offer) {
								dismissVerifyingUnlockKeyDialog();
							}
							
							@Override
							public void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo errorInfo) {
								dismissVerifyingUnlockKeyDialog();
								batchUnlockFailReason = reason;
								unlockWithKeyAsync("Fiszki", key, getString("unlock_malformed_key"), getString("unlock_dialog_verifying"));
							}
						});
					}
				})
				.setNegativeButton(" ", null)
				.create();
			
			return batchUnlockDialog;
			
			
		// A spinner that cannot be cancelled; only dismissVerifyingUnlockKeyDialog removes it.
		case VERIFYING_UNLOCK_KEY_DIALOG:
			verifyingUnlockKeyDialog = new ProgressDialog(this);
			verifyingUnlockKeyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			verifyingUnlockKeyDialog.setCanceledOnTouchOutside(false);
			verifyingUnlockKeyDialog.setCancelable(false);
			verifyingUnlockKeyDialog.setIndeterminate(true);
			verifyingUnlockKeyDialog.setMessage(" ");
			
			return verifyingUnlockKeyDialog;
			
		case DELETE_WORD_DIALOG: {
			View dialogContent = LayoutInflater.from(this).inflate(R.layout.hideable_dialog, null);
			CheckBox hideCheckbox = (CheckBox) dialogContent.findViewById(R.id.hideabledialog_dont_show_checkbox);
			// Each tick of the checkbox writes the hidden flag to the database at once, whatever
			// button the user then presses.
			hideCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					getDBHelper().getDBSelect().setLearnWordDeleteDialogHidden(currentUserID, isChecked);
				}
			});
			
			deleteWordDialog = new AlertDialog.Builder(MainActivity.this)
				.setView(dialogContent)
				.setTitle(" ")
				.setMessage(" ")
				.setPositiveButton(" ", null)
				.setNegativeButton(" ", null)
				.create();
			
			return deleteWordDialog;
		}
		
		// Groups the three labels, and separately the two value views, so each group shares one
		// fitted text size starting at 50. The editable correction follows the values group at
		// half its size, for example 18 when the values settle at 36.
		case REPORT_TRANSLATION_ERROR_DIALOG: {
			View dialogContent = LayoutInflater.from(this).inflate(R.layout.translation_error_dialog, null);
			
			reportTranslationErrorDialog = new AlertDialog.Builder(MainActivity.this)
				.setView(dialogContent)
				.setTitle(" ")
				.setPositiveButton(" ", null)
				.setNegativeButton(" ", null)
				.create();
			
			TextFitTextView labelView1 = (TextFitTextView) dialogContent.findViewById(R.id.translation_word_label);
			TextFitTextView labelView2 = (TextFitTextView) dialogContent.findViewById(R.id.translation_translation_label);
			TextFitTextView labelView3 = (TextFitTextView) dialogContent.findViewById(R.id.translation_correction_label);
			reportTranslationErrorDialogLabelsAggr = new TextFitTextViewAggr(50f);
			reportTranslationErrorDialogLabelsAggr.addView(labelView1);
			reportTranslationErrorDialogLabelsAggr.addView(labelView2);
			reportTranslationErrorDialogLabelsAggr.addView(labelView3);

			TextFitTextView translationValueView1 = (TextFitTextView) dialogContent.findViewById(R.id.translation_word_value);
			TextFitTextView translationValueView2 = (TextFitTextView) dialogContent.findViewById(R.id.translation_translation_value);
			final EditText correctionValueText = (EditText) dialogContent.findViewById(R.id.translation_correction_value);
			reportTranslationErrorDialogValuesAggr = new TextFitTextViewAggr(50f);
			reportTranslationErrorDialogValuesAggr.addView(translationValueView1);
			reportTranslationErrorDialogValuesAggr.addView(translationValueView2);
			reportTranslationErrorDialogValuesAggr.setOnTextSizeListener(new TextFitTextView.OnTextSizeChanged() {
				@Override
				public void onChange(float newTextSize) {
					correctionValueText.setTextSize(0.5f * newTextSize);
				}
			});
			
			return reportTranslationErrorDialog;
		}
		
		case UNLOCK_CONFIRMATION_DIALOG:
			unlockConfirmationDialog = new AlertDialog.Builder(this)
				.setTitle(" ")
				.setMessage(" ")
				.setPositiveButton(" ", null)
				.create();
			
			return unlockConfirmationDialog;
		}
		
		return super.onCreateDialog(id);
	}
	
	/**
	 * Runs before every show of a managed dialog and fills titles, messages and button labels from
	 * getString, so a language change shows up the next time a dialog opens. Listeners for the
	 * delete, report and social login dialogs are also attached here, because they depend on state
	 * from this show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case NO_WORDS_TO_LEARN_DIALOG:
			noWordsDialog.setTitle(getString("no_words_dialog_title"));
			noWordsDialog.setMessage(getString("no_words_dialog_message"));
			// getButton returns the real Button here, because the blank label given in
			// onCreateDialog created it.
			noWordsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("no_words_dialog_sets"));
			break;
			
		case ALL_WORDS_LEARNT_TODAY_DIALOG:
			allWordsLearntTodayDialog.setMessage(getString("all_words_learnt_today_dialog_message"));
			allWordsLearntTodayDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("all_words_learnt_today_dialog_games"));
			allWordsLearntTodayDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(getString("learned_words_menu_name"));
			allWordsLearntTodayDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("all_words_learnt_today_dialog_settings"));
			break;
		
		case LEARNING_COMPLETED_DIALOG:
			learningCompletedDialog.setMessage(getString("learning_completed_dialog_message"));
			learningCompletedDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("learned_words_menu_name"));
			break;
			
		case CHOOSE_LEVEL_DIALOG:
			chooseLevelDialog.setTitle(getString("choose_level_dialog_title"));
			break;
			
		case GAME_LOCKED_DIALOG: {
			// The message format receives the words needed to unlock first and the learnt count
			// second.
			int neededWordsToLearnCount = args.getInt(GAME_LOCKED_DIALOG_TO_UNLOCK_KEY);
			int learntWordsCount = args.getInt(GAME_LOCKED_DIALOG_LEARNT_KEY);
			
			String message = String.format(getCurrentLocale(), getString("game_locked_dialog_message"), neededWordsToLearnCount, learntWordsCount);
			
			gameLockedDialog.setTitle(getString("game_locked_dialog_title"));
			gameLockedDialog.setMessage(message);
			gameLockedDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("game_locked_dialog_buy"));
			break;
		}
		
		case GAME_BLOCKED_ON_REPETITIONS_DIALOG: {
			int repetitionsCount = args.getInt(GAME_BLOCKED_ON_REPETITIONS_DIALOG_REPETITIONS_KEY);
			
			// With 40 repetitions today the message gets 40, 100 and 60.
			String message = String.format(getCurrentLocale(),
					getString("game_blocked_on_repetitions_dialog_message"), repetitionsCount, CASUAL_GAME_BLOCK_LIMIT, CASUAL_GAME_BLOCK_LIMIT - repetitionsCount);
			
			gameBlockedOnRepetitionsDialog.setTitle(getString("game_blocked_on_repetitions_dialog_title"));
			gameBlockedOnRepetitionsDialog.setMessage(message);
			break;
		}
		
		case DOWNLOAD_RESOURCES_DIALOG:
			downloadResourcesDialog.setMessage(getString("download_resources_dialog_message"));
			downloadResourcesDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("download_resources_dialog_download"));
			downloadResourcesDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("download_resources_dialog_later"));
			break;
			
		case FEW_WORDS_LEARNT_DIALOG:
			fewWordsLearntDialog.setMessage(getString("few_words_learnt_dialog_message"));
			fewWordsLearntDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("few_words_learnt_dialog_learn"));
			fewWordsLearntDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("few_words_learnt_dialog_games"));
			break;
			
		case LANGUAGE_LIST_DIALOG:
			languageListDialog.setTitle(getString("language_list_dialog_title"));
			break;
			
		case AUTO_SHARE_DIALOG:
			autoShareDialog.setTitle(getString("auto_share_dialog_title"));
			// The regex matches a literal backslash followed by n and a space, so a stored "\n "
			// sequence becomes a real line break.
			autoShareDialog.setMessage(getString("auto_share_dialog_message").replaceAll("\\\\n ", "\n"));
			autoShareDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("auto_share_dialog_enable"));
			autoShareDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("auto_share_dialog_disable"));
			break;
			
		case SOCIAL_LOGIN_DIALOG:
			// The listeners are attached again on every show so they use the callback stored by
			// the latest showSocialLoginDialog. Each login button sets the matching scoreboard
			// data source before forwarding the result, and the dialog closes once login has
			// started.
			scoreboardLoginDialog.getFacebookButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Facebook login is attempted only when the device is online; otherwise a
					// toast appears and the dialog stays open.
					if (isOnline()) {
						loginToFacebook(new SocialScoreboardDataObtainer.LoginCallback() {
							@Override
							public void onResult(SocialScoreboardDataObtainer.SocialResult result) {
								menuActivity.getScoreboardMenu().setScoreboardDataObtainer(getFacebookScoreboardDataObtainer());
								scoreboardLoginCallback.onResult(result);
							}
						});
						dismissDialog(SOCIAL_LOGIN_DIALOG);
					} else {
						toastOnUIThread(getString("scoreboard_facebook_login_error"));
					}
				}
			});
			scoreboardLoginDialog.setFacebookButtonText(getString("facebook_login_button_text"));
			
			scoreboardLoginDialog.getGooglePlusButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loginToGooglePlus(new SocialScoreboardDataObtainer.LoginCallback() {
						@Override
						public void onResult(SocialScoreboardDataObtainer.SocialResult result) {
							menuActivity.getScoreboardMenu().setScoreboardDataObtainer(getGooglePlusScoreboardDataObtainer());
							scoreboardLoginCallback.onResult(result);
						}
					});
					dismissDialog(SOCIAL_LOGIN_DIALOG);
				}
			});
			scoreboardLoginDialog.setGooglePlusButtonText(getString("google_plus_login_button_text"));

			// The guest choice needs no network, so it reports SUCCESS at once with the local data
			// source.
			scoreboardLoginDialog.getGuestButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					menuActivity.getScoreboardMenu().setScoreboardDataObtainer(guestScoreboardDataObtainer);
					scoreboardLoginCallback.onResult(SocialScoreboardDataObtainer.SocialResult.SUCCESS);
					dismissDialog(SOCIAL_LOGIN_DIALOG);
				}
			});
			scoreboardLoginDialog.setGuestButtonText(getString("guest_login_button_text"));
			break;
			
		case LEARN_BLOCKED_DIALOG:
			learnBlockedDialog.setTitle(getString("learn_blocked_dialog_title"));
			learnBlockedDialog.setMessage(getString("learn_blocked_dialog_message").replaceAll("\\\\n ", "\n"));
			learnBlockedDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("learn_blocked_dialog_buy"));
			learnBlockedDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("learn_blocked_dialog_no"));
			break;
			
		case BUY_OFFER_DIALOG:
			buyOfferDialog.setTitle(getString("buy_offer_dialog_title"));
			buyOfferDialog.setMessage(
					getString("buy_offer_dialog_message") + "\n\n" +
					getString("buy_offer_dialog_message_unlock"));
			buyOfferDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("buy_offer_dialog_buy"));
			buyOfferDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(getString("buy_offer_dialog_unlock"));
			buyOfferDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("buy_offer_dialog_no"));
			break;
			
		case BATCH_UNLOCK_DIALOG:
			batchUnlockDialog.setTitle(getString("unlock_dialog_title"));
			batchUnlockDialog.setMessage(getString("unlock_dialog_message"));
			batchUnlockDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString("unlock_dialog_ok"));
			batchUnlockDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString("unlock_dialog_cancel"));
			break;
			
		case VERIFYING_UNLOCK_KEY_DIALOG:
			verifyingUnlockKeyDialog.setMessage(getString("unlock_dialog_verifying"));
			break;
			
		case DELETE_WORD_DIALOG: {
			deleteWordDialog.setTitle(getString("learn_delete_word_dialog_title"));
			deleteWordDialog.setMessage(getString("learn_delete_word_dialog_message"));
			
			// The checkbox comes from the inflated hideable_dialog layout.
			View dialogCheckbox = deleteWordDialog.findViewById(R.id.hideabledialog_dont_show_checkbox);
			((CheckBox) dialogCheckbox).setText(getString("learn_delete_word_dialog_hide"));
			
			Button okButton = deleteWordDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setText(getString("learn_delete_word_dialog_ok"));
			// Replacing the button's listener skips the dialog's automatic dismiss, so this
			// handler closes the dialog itself after running and clearing the pending callback.
			// Cancel leaves the callback unrun.
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(learnWordDeletedCallback != null) {
						learnWordDeletedCallback.run();
						learnWordDeletedCallback = null;
					}
					
					deleteWordDialog.dismiss();
				}
			});
			
			Button cancelButton = deleteWordDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			cancelButton.setText(getString("learn_delete_word_dialog_cancel"));
			break;
		}
		
		case REPORT_TRANSLATION_ERROR_DIALOG: {
			// The word comes from the Bundle passed by showTranslationErrorDialog; its translation
			// is taken in the current language.
			final Word word = (Word) args.getSerializable(REPORT_TRANSLATION_ERROR_WORD_KEY);
			
			final String wordStr = word.getWord();
			final int wordSubjectId = word.getSubjectID();
			final String translationStr = word.getLocalizedWord(getCurrentLanguage());
			
			reportTranslationErrorDialog.setTitle(getString("learn_report_error"));
			
			TextFitTextView messageView = (TextFitTextView) reportTranslationErrorDialog.findViewById(R.id.translation_message);
			
			TextFitTextView labelView1 = (TextFitTextView) reportTranslationErrorDialog.findViewById(R.id.translation_word_label);
			TextFitTextView labelView2 = (TextFitTextView) reportTranslationErrorDialog.findViewById(R.id.translation_translation_label);
			TextFitTextView labelView3 = (TextFitTextView) reportTranslationErrorDialog.findViewById(R.id.translation_correction_label);
			TextFitTextView translationValueView1 = (TextFitTextView) reportTranslationErrorDialog.findViewById(R.id.translation_word_value);
			TextFitTextView translationValueView2 = (TextFitTextView) reportTranslationErrorDialog.findViewById(R.id.translation_translation_value);
			final EditText correctionValueText = (EditText) reportTranslationErrorDialog.findViewById(R.id.translation_correction_value);
			
			ViewGroup dialogContent = (ViewGroup) reportTranslationErrorDialog.findViewById(R.id.translation_root);
			ViewGroup.LayoutParams dialogContentParams = dialogContent.getLayoutParams();
			// Makes the content area half the screen height, for example 640 px on a 1280 px tall
			// screen.
			dialogContentParams.height = (int)(getScreenHeight() * 0.5f);
			
			messageView.setText(getString("learn_report_dialog_message"));
			labelView1.setText(getString("learn_report_dialog_word_label"));
			labelView2.setText(getString("learn_report_dialog_translation_label"));
			labelView3.setText(getString("learn_report_dialog_correction_label"));
			translationValueView1.setText(wordStr);
			translationValueView2.setText(translationStr);
			// Clears any correction typed during an earlier show, because the dialog instance is
			// reused.
			correctionValueText.setText("");
			
			Button okButton = reportTranslationErrorDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setText(getString("learn_report_dialog_send"));
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The report is sent as one analytics event: the category carries the
					// language, the action joins subject id, word id, word and translation with
					// semicolons, and the label holds the user's correction.
					String category = "TranslationError" + getCurrentLanguage();
					String action = wordSubjectId + ";" + word.getWordID() + ";" + wordStr + ";" + translationStr;
					String label = correctionValueText.getText().toString();
					long value = 1;
					
					Tracker tracker = getAnalyticsTracker();
					if(tracker != null) {
						// No event is sent when no tracker exists, but the dialog still closes and
						// the thank-you toast still appears.
						tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
					}
					
					reportTranslationErrorDialog.dismiss();
					toastOnUIThread(getString("learn_report_error_ack"));
				}
			});
			
			Button cancelButton = reportTranslationErrorDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			cancelButton.setText(getString("learn_report_dialog_cancel"));
			break;
		}
		
		case UNLOCK_CONFIRMATION_DIALOG:
			unlockConfirmationDialog.setTitle(getString("unlock_or_buy_confimation_title"));
			unlockConfirmationDialog.setMessage(getString("unlock_or_buy_confimation"));
			// Uses the platform's own OK string resource, not the database translations.
			unlockConfirmationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(android.R.string.ok));
			break;
			
		}
		
		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * Sets up ads with a height of one tenth of the screen, for example 128 px on a 1280 px tall
	 * screen, before the content view is set.
	 */
	@Override
	protected void beforeOnSetContentView() {
		AdManager.init(this, getScreenHeight()/10);
		super.beforeOnSetContentView();
	}

	/**
	 * Creates the tracker and opens the database. Only on success does it load levels, subjects
	 * and strings, pick the user and language and send statistics. The scoreboard objects are
	 * created either way.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getLoggerSP().log("MainActivity onCreate");
		
		tracker = GoogleAnalytics.getInstance(this).newTracker(ANALYTICS_ID);
		tracker.enableAutoActivityTracking(true);
		tracker.enableExceptionReporting(true);

		getDBHelper();
		
		getLoggerSP().log("MainActivity onCreate dbOpened=" + dbOpened);
		if(dbOpened) {
			levels = getDBHelper().getDBSelect().getLevels();
			subjects = getDBHelper().getDBSelect().getSubjects();
			strings = getDBHelper().getDBSelect().getTranslations();
			
			initUserData();
			
			// "ES" marks a language not chosen yet, so the user is asked to choose before the game
			// can initialize.
			if(this.currentLanguage.equals("ES"))
				showLanguageListDialog();

			showGDPRDialogIfNecessary();
			Statistics.sendLearningStatistics(this);
		}

		scoreboardManager = new ScoreboardManager();
		
		guestScoreboardDataObtainer = new GuestScoreboardDataObtainer(this);
	}
	
	/**
	 * Logs a Base64 SHA digest of each certificate the package is signed with; a lookup failure or
	 * missing algorithm is only logged.
	 */
	private void logFacebookKeyHash() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} 
		catch (PackageManager.NameNotFoundException e) {
			Log.d("KeyHash:", e.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.d("KeyHash:", e.toString());
		}
	}

	/**
	 * Closes the database first, then backs up the database file, so the backup reads a closed
	 * file. Each cleanup step logs its own failure without stopping the next one.
	 */
	@Override
	protected void onDestroy() {
		getLoggerSP().log("MainActivity onDestroy");
		
		if(dbHelper != null) {
			dbHelper.close();
		}
		
		try {
			WordsSoundManager.clearUnzippedDir(this);
		}
		catch(Exception ex) {
			Logger.i("MainActivity", "clearing unzipped dir has failed with exception: " + ex);
		}
		
		scoreboardManager.clear();
		
		try {
			boolean result = getDBFileBackuper().backup(this);
			Logger.d("test", "backup result=" + result);
		}
		catch(Exception ex) {
			Logger.d("test", "backup failed with exception: " + ex);
		}
		
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		getLoggerSP().log("MainActivity onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		getLoggerSP().log("MainActivity onStop");
	}
	
	/**
	 * Synchronized on the same monitor as initialization and game start, so the current game is
	 * read in a consistent state; it also reschedules the default notification for the current
	 * user.
	 */
	@Override
	protected synchronized void onResume() {
		super.onResume();
		
		getLoggerSP().log("MainActivity onResume");
		
		if(currentGame != null) {
			currentGame.onAppShown();
		}
				
		NotificationHelper.scheduleDefaultNotification(this, currentUserID);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		getLoggerSP().log("MainActivity onPause");

		if(currentGame != null) {
			currentGame.onAppHidden();
		}
	}
	
	/**
	 * Forwards engine start to the current game and resumes the wheel and result dialog sounds,
	 * which onStopEngine paused; resumeSound does nothing when sound is disabled.
	 */
	@Override
	public void onStartEngine() {
		getLoggerSP().log("MainActivity onStartEngine");

		if(currentGame != null) {
			currentGame.onStartEngine();
		}
		
		if(gamesWheel != null) {
			resumeSound(gamesWheel.getSound());
		}
		
		if(resultDialog != null) {
			resumeSound(resultDialog.getSound());
		}
		
		super.onStartEngine();
	}
	
	@Override
	public void onStopEngine() {
		getLoggerSP().log("MainActivity onStopEngine");
		
		if(currentGame != null) {
			currentGame.onStopEngine();
		}
		
		if(gamesWheel != null) {
			pauseSound(gamesWheel.getSound());
		}
		
		if(resultDialog != null) {
			pauseSound(resultDialog.getSound());
		}
		
		super.onStopEngine();
	}
	
	/**
	 * Compares the class name of every running service with DownloadService, so any running
	 * download blocks a new one.
	 */
	private boolean isDownloadServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloadService.class.getName().equals(service.service.getClassName()))
                return true;
        }

        return false;
    }
	
	/**
	 * True only when no download is running and at least one subject's sound zip is still missing
	 * or incomplete.
	 */
	public boolean isResourcesDownloadingNeeded() {
		return !isDownloadServiceRunning() && !getZipsToDownload().isEmpty();
	}
	
	/**
	 * Builds the zip names in download order and drops those whose files are already complete. The
	 * LinkedHashMap keeps selected subjects first, so subjects 3 (selected), 1 and 2 give 3.zip,
	 * 1.zip, 2.zip. Each zip must have an entry in the resource list.
	 */
	public Map<String, Integer> getZipsToDownload() {
		Map<String, ResourcesCSVParser.ResourceCSVEntry> resourcesData = ResourcesCSVParser.parse(this);
		
		// first download zips from currently selected banks
		Map<String, Integer> result = new LinkedHashMap<String, Integer>();
		for(Subject subject : subjects.values()) {
			if(!subject.isSelected())
				continue;
			
			String zipName = subject.getSubjectID() + ".zip";
			result.put(zipName, resourcesData.get(zipName).zipSize);
		}
		
		// then the rest
		for(Subject subject : subjects.values()) {
			if(subject.isSelected())
				continue;
			
			String zipName = subject.getSubjectID() + ".zip";
			result.put(zipName, resourcesData.get(zipName).zipSize);
		}
		
		// remove zips whose files are already in place
		for(Subject subject : subjects.values()) {
			// A subject counts as complete when its unpacked files add up to exactly the size from
			// the resource list; any other total keeps its zip queued.
			long unzippedFilesSize = getFilesSizeInDirectory(WordsSoundManager.getZippedSoundsDir(this, subject.getSubjectID()));
			String zipName = subject.getSubjectID() + ".zip";
			long expectedUnzippedSize = resourcesData.get(zipName).uncompressedSize;
			
			if(unzippedFilesSize == expectedUnzippedSize)
				result.remove(zipName);
		}
		
		return result;
	}
	
	/**
	 * Adds up the sizes of the files directly in the directory and skips subdirectories without
	 * descending into them.
	 */
	private long getFilesSizeInDirectory(File dir) {
		File[] files = dir.listFiles();
		
		long size = 0;
		for(final File file : files) {
			if(file.isDirectory())
				continue;
			
			size += file.length();
		}
		
		return size;
	}
	
	/**
	 * Checks the running service again, because time may have passed since the dialog was shown.
	 */
	private void downloadResources() {
		if(isDownloadServiceRunning())
			return;
		
		Map<String, Integer> zipsToDownload = getZipsToDownload();
		
		if(zipsToDownload.isEmpty())
			return;

		Intent downloadServiceIntent = new Intent(getBaseContext(), DownloadService.class);
		
		// Names and sizes are read from the same LinkedHashMap in the same iteration order, so
		// index i of both extras describes the same zip.
		int[] zipSizes = new int[zipsToDownload.size()];
		int index = 0;
		for(Integer size : zipsToDownload.values()) {
			zipSizes[index] = size;
			index++;
		}
		downloadServiceIntent.putExtra("zip_names_array", zipsToDownload.keySet().toArray(new String[0]));
		downloadServiceIntent.putExtra("zip_sizes_array", zipSizes);
		
		// The notification texts are passed as translations from the database, so the service does
		// not need to open it.
		downloadServiceIntent.putExtra("download_title_translation", getDBHelper().getDBSelect().getTranslation("download_title"));
		downloadServiceIntent.putExtra("download_ticker_translation", getDBHelper().getDBSelect().getTranslation("download_ticker"));
		downloadServiceIntent.putExtra("download_problem_ticker_translation", getDBHelper().getDBSelect().getTranslation("download_problem_ticker"));
		downloadServiceIntent.putExtra("connection_problem_translation", getDBHelper().getDBSelect().getTranslation("download_connection_problem"));
		downloadServiceIntent.putExtra("write_problem_translation", getDBHelper().getDBSelect().getTranslation("download_write_problem"));
		
		startService(downloadServiceIntent);
	}

	/**
	 * Posts at most once per calendar day, and only after the user was notified and has enabled
	 * sharing. The runnable passed along records today's date, and a null or different stored date
	 * allows a new post.
	 */
	public void autoShareScoreIfNecessary() {
		if(getDBHelper().getDBSelect().isAutoShareNotified(getCurrentUserID()) && getDBHelper().getDBSelect().isAutoShareEnabled(getCurrentUserID())) {
			Calendar lastDate = null;
			
			String lastDateStr = getDBHelper().getDBSelect().getLastAutoShareDate(getCurrentUserID());
			if(lastDateStr != null)
				lastDate = CalendarHelper.dateFromString(lastDateStr);
			
			if(lastDate == null || !CalendarHelper.isDatesSame(CalendarHelper.getCurrentDate(), lastDate)) {
				postScoreToWallAutomatically(getPointsScoredByCurrentUser(),  getString(R.string.app_name),
					new Runnable() {
					@Override
					public void run() {
						getDBHelper().getDBSelect().setLastAutoShareDate(getCurrentUserID(), 
							CalendarHelper.dateAsString(CalendarHelper.getCurrentDate()));
					}
				});
			}
		}
	}
	
	/**
	 * Marks the engine game as created and retries initialization, which also waits on the
	 * database and on a chosen language.
	 */
	@Override
	public synchronized void onGameCreated() {
		getLoggerSP().log("MainActivity onGameCreated");
		
		super.onGameCreated();
		
		gameCreated = true;
		
		initGameIfReady();
	}
		
	/**
	 * Schedules initialization once, on the update thread, when the database is open, the language
	 * is not "ES" and the engine game exists. Touch stays disabled from the start of that run
	 * until startCurrentGame enables it. Billing and offer restoration begin after the games are
	 * set up, and the buy offer is considered only after the write permission request completes
	 * either way.
	 */
	private synchronized void initGameIfReady() {
		if(dbOpened && !currentLanguage.equals("ES") && gameCreated && !gameInitScheduled) {
			getEngine().runOnUpdateThread(new Runnable() {
				public void run() {
					getLoggerSP().log("MainActivity initGame");
					
					// The real controller is saved before it is replaced, so enableTouch can put
					// it back.
					originalTouchController = getEngine().getTouchController();
					
					disableTouch();
					
					createGamesResources();
					createGamesScenes();
					
					// The first start attempt usually finds atlases still pending; the pool
					// listener then retries once each atlas reaches the hardware.
					currentGameReadyToStart = true;
					startCurrentGame();
					
					initBilling();
					
					restoreBatchOffers();
					
					Runnable innerRunnable = new Runnable() {
						@Override
						public void run() {
							// offer to buy only when no tutorial is pending and GDPR is accepted
							if(!menuActivity.isTutorialNeeded() && AppLibraryActivity.isGDPRAccepted(MainActivity.this)) {
								showBuyOfferDialogIfNecessary();
							}
						}
					};
					
					requestWriteExternalPermissionOrRun(innerRunnable, innerRunnable);
				}
			});

			gameInitScheduled = true;
		}
	}
	
	/**
	 * Installs a controller that ignores every motion event, which blocks input while scenes and
	 * resources change.
	 */
	public void disableTouch() {
		getEngine().setTouchController(new ITouchController() {
			@Override
			public void setTouchEventCallback(ITouchEventCallback pTouchEventCallback) { }
			
			@Override
			public void reset() { }

			@Override
			public void onHandleMotionEvent(MotionEvent pMotionEvent) { }
			
			@Override
			public void onUpdate(float pSecondsElapsed) { }
		});
	}
	
	public void enableTouch() {
		getEngine().setTouchController(originalTouchController);
	}

	public GamesWheel getGamesWheel() {
		return gamesWheel;
	}
	
	public ResultDialog getResultDialog() {
		return resultDialog;
	}
	
	public boolean isResultDialogShowing() {
		return resultDialog != null && resultDialog.isShowing();
	}
	
	public Tutorial getTutorial() {
		return tutorial;
	}
	
	public TapToStartScene getTapToStartScene() {
		return tapToStartScene;
	}
	
	public MenuActivity getMenuActivity() {
		return menuActivity;
	}
	
	/**
	 * Resets the progress before showing, because the same loading scene is reused for every
	 * switch.
	 */
	public void showLoadingScene() {
		loadingScene.resetLoadingProgress();
		getEngine().setScene(loadingScene);
	}
	
	public boolean isLoadingSceneShowing() {
		return loadingScene != null && loadingScene.isShowing();
	}
	
	/**
	 * Switches to the game with the given tag and launches it as pauseable; the tag has to be
	 * registered in the games map.
	 */
	public void launchGame(GameActivity.GameTag game) {
		getLoggerSP().log("MainActivity launchGame=" + game);
		
		currentGame = games.get(game);
		getLoggerSP().log("MainActivity launchGame currentGame=" + (currentGame != null ? currentGame.getTag() : null));
		
		launchCurrentGame(true);
	}
	
	/**
	 * The current game must be a learning game: it is cast, its resources are released and it is
	 * kept in the background while the extra game runs.
	 */
	public void launchExtraGame(GameActivity.GameTag game) {
		getLoggerSP().log("MainActivity launchExtraGame=" + game);
		
		learningGameInBackground = (LearningGameActivity) currentGame;
		currentGame.cleanResources();
		
		currentGame = games.get(game);
		getLoggerSP().log("MainActivity launchExtraGame currentGame=" + (currentGame != null ? currentGame.getTag() : null));
		currentGame.setLaunchedAsExtra(true);
		
		launchCurrentGame(true);
	}
	
	/**
	 * Shows the loading scene and blocks touch, then on the engine's scheduler releases the extra
	 * game and makes the background learning game current again. That game's atlases become the
	 * pending set, and the resume completes in startResumedLearningGame once the set is empty.
	 */
	@Override
	public void resumeLearningGame() {
		showLoadingScene();
		disableTouch();
		
		getEngine().scheduleRunnable(2L, new Runnable() {
			public void run() {
				currentGame.cleanResources();
				currentGame.setLaunchedAsExtra(false);

				currentGame = learningGameInBackground;
				getLoggerSP().log("MainActivity resumeLearningGame currentGame=" + (currentGame != null ? currentGame.getTag() : null));
				
				resumedLearningGameReadyToStart = true;
				currentGameAtlasesToLoad.clear();
				currentGame.loadResources(true);
				
				startResumedLearningGame();
			}
		});
	}
	
	/**
	 * Runs from the scheduled task and from the atlas listener; whichever call finds the flag set
	 * and nothing pending resumes the game, drops the background reference and re-enables touch,
	 * so this happens only once.
	 */
	private void startResumedLearningGame() {
		synchronized(this) {
			if(resumedLearningGameReadyToStart && currentGameAtlasesToLoad.isEmpty()) {
				learningGameInBackground.resumeAfterExtraGame();
				
				learningGameInBackground = null;
				
				resumedLearningGameReadyToStart = false;
				enableTouch();
			}
		}
	}

	/**
	 * Before the games exist, a saved background state alone shows that an extra game was running.
	 */
	@Override
	public boolean isExtraGameLaunched() {
		if(currentGame != null) {
			return currentGame.isLaunchedAsExtra();
		}
		else if(save != null) {
			return save.learningGameInBackgroundSave != null;
		}
		else {
			return false;
		}
	}

	/**
	 * Outcome of a start attempt: NOT_STARTED when the gate is closed, and STARTED_PAUSED when a
	 * restored pauseable game was paused right after it started.
	 */
	private static enum StartGameResult {
		STARTED,
		TUTORIAL_SHOWED,
		TAP_TO_START_SHOWED,
		STARTED_PAUSED,
		
		NOT_STARTED,
	}
	
	/**
	 * Does nothing until the ready flag is set and no atlas is pending, then starts the current
	 * game with the first applicable of tutorial, tap-to-start or a direct start. It consumes the
	 * save and the restored flag and re-enables touch, and the monitor makes concurrent calls from
	 * the listener and the update thread start the game only once.
	 */
	private StartGameResult startCurrentGame() {
		synchronized(this) {
			StartGameResult result = StartGameResult.NOT_STARTED;
			
			if(currentGameReadyToStart && currentGameAtlasesToLoad.isEmpty()) {
				getLoggerSP().log("MainActivity startCurrentGame");
				
				// The menu is never pauseable; launchCurrentGame overrides this value after the
				// start.
				setPauseable(currentGame != menuActivity);
				
				// a restored game skips the tutorial / tap to start unless it was showing them when saved
				final boolean tutorialAllowed = save == null || save.gameSave == null || save.gameSave.isTutorialShown();
				final boolean tapToStartAllowed = save == null || save.gameSave == null || save.gameSave.isTapToStartShown();
				
				// The save is consumed here, so later starts behave as fresh launches.
				save = null;
	
				if(tutorialAllowed && currentGame.isTutorialNeeded()) {
					result = StartGameResult.TUTORIAL_SHOWED;
					
					currentGame.startTutorial();
				}
				else if(tapToStartAllowed && currentGame.isTapToStartNeeded()) {
					result = StartGameResult.TAP_TO_START_SHOWED;
					
					currentGame.showTapToStartScene();
				}
				else {
					result = StartGameResult.STARTED;
					
					currentGame.start();
				}
				
				currentGameReadyToStart = false;
	
				// After recreation a pauseable game starts paused with the pause dialog shown,
				// rather than running at once.
				if(isPauseable() && restored) {
					result = StartGameResult.STARTED_PAUSED;
					
					setPaused(true);
					showPauseDialog();
				}
				
				restored = false;
			
				enableTouch();
			}
			
			return result;
		}
	}
	
	/**
	 * Shows the loading scene first, then on the engine's scheduler loads the current game's
	 * resources, creates its scene if needed, resets it and tries to start it. Touch stays
	 * disabled until startCurrentGame enables it.
	 */
	private void launchCurrentGame(final boolean pauseable) {
		showLoadingScene();
		
		getEngine().scheduleRunnable(2L, new Runnable() {
			public void run() {
				getLoggerSP().log("MainActivity launchCurrentGame");
				
				disableTouch();
				
				// Clearing before loadResources makes the pending set track only this game's
				// atlases.
				currentGameAtlasesToLoad.clear();
				currentGame.loadResources(true);
				
				if(!currentGame.isCreated()) {
					createGameScene(currentGame);
				}
				currentGame.reset();

				currentGameReadyToStart = true;
				startCurrentGame();
				
				// set pauseable after game reset
				setPauseable(pauseable);
			}
		});
	}

	@Override
	protected void onRestartGame() {
		currentGame.restart();
	}

	/**
	 * On the update thread it notifies the game, releases its resources, clears its extra flag and
	 * makes the menu current, which is then launched as not pauseable.
	 */
	public void finishCurrentGame() {
		getEngine().runOnUpdateThread(new Runnable() {
			public void run() {
				currentGame.onGameFinished();
				currentGame.cleanResources();
				currentGame.setLaunchedAsExtra(false);

				currentGame = menuActivity;
				getLoggerSP().log("MainActivity finishCurrentGame currentGame=menuActivity explicit");
				
				launchCurrentGame(false);
			}
		});
	}
	
	/**
	 * The system back action runs only when there is no current game, or when the game did not
	 * consume the press and neither the result dialog nor the loading scene is showing.
	 */
	@Override
	public void onBackPressed() {
		if(currentGame == null || (!currentGame.onBackPressed() && !isResultDialogShowing() && !isLoadingSceneShowing())) {
			super.onBackPressed();
		}
	}

	/**
	 * Pause is refused while the result dialog or loading scene is up, and also while a pending
	 * save shows that the result dialog was open.
	 */
	@Override
	protected boolean isPauseAvailable() {
		boolean resultDialogShownInSave = save != null && save.gameSave != null && save.gameSave.isResultDialogShown();

		return !isResultDialogShowing() && !resultDialogShownInSave && !isLoadingSceneShowing();
	}

	/**
	 * Unpauses, returns to the menu and hides the overlays and banners. A rate dialog that was
	 * never shown takes priority over the post-game ad.
	 */
	@Override
	public void onGameExit() {
		setPaused(false);

		finishCurrentGame();
		
		if(resultDialog != null) {
			resultDialog.hide();
		}
		
		if(tutorial != null) {
			tutorial.hide();
		}
		
		AdManager.hideBannerAd();
		AdManager.hideSmartBannerAd();
		
		// If the rate dialog was never shown, we show it after finished game
		if(!isRateDialogEverShown()) {
			showRateDialogIfPossible(false);
		}
		else {
			AdManager.showPostGamesAdIfNecessary(this);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		
    	if(!ratingActivityLaunched && dbOpened) {
    	}
	}

	/**
	 * Compares the current thread's name with "UpdateThread" to run the task inline on the engine
	 * thread; otherwise it queues the task with the given discard flag.
	 */
	public void runOnUpdateThreadIfNecessary(Runnable runnable, boolean discardIfOutdated) {
		if("UpdateThread".equals(Thread.currentThread().getName())) {
			runnable.run();
		}
		else {
			super.runOnUpdateThread(runnable, discardIfOutdated);
		}
	}

	/**
	 * Records the current game's tag always, but its state only when it is created and no loading
	 * scene is showing, together with the overlay flags startCurrentGame uses. It also stores the
	 * background learning game, the menu, the pause flag, the first word and the recent question
	 * ids. A fresh Save is built on each call, and the field of the same name is left untouched.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Save save = new Save();
		getLoggerSP().log("MainActivity onSaveInstanceState currentGame=" + (currentGame != null ? currentGame.getTag() : null));
		
		if(currentGame != null) {
			save.currentGameTag = currentGame.getTag();
			
			// game state is saved only when the game is created and no loading scene is shown
			if(currentGame.isCreated() && !isLoadingSceneShowing()) {
				save.gameSave = currentGame.save();
				save.gameSave.setTutorialShown(currentGame.isTutorialShown());
				save.gameSave.setTapToStartShown(currentGame.isTapToStartShown());
				save.gameSave.setResultDialogShown(isResultDialogShowing());
			}
		}
		
		if(learningGameInBackground != null) {
			save.learningGameInBackgroundTag = learningGameInBackground.getTag();
			save.learningGameInBackgroundSave = learningGameInBackground.save();
		}
		
		if(menuActivity != null && menuActivity.isCreated()) {
			save.menuSave = menuActivity.save();
		}

		save.pauseable = isPauseable();
		// The first word of the current list is kept so the learner sees the same word again after
		// recreation.
		save.firstWord = wordsToLearn != null && !wordsToLearn.isEmpty() ? wordsToLearn.get(0) : null;
		
		if(learningCommonObjects != null) {
			save.lastQuestionIds = learningCommonObjects.getLastWordsIDs().save();
		}
		
		outState.putSerializable(SAVE_KEY, save);
	
		// A later save means this activity is no longer in a just-restored state, so
		// startCurrentGame will not force the pause dialog.
		restored = false;
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * Keeps the Save for createGamesResources, createGamesScenes and startCurrentGame, applies the
	 * pause flag and hands the first word to getWordsToLearn. The restored flag makes the next
	 * start pause a pauseable game.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			save = (Save) savedInstanceState.getSerializable(SAVE_KEY);
			setPauseable(save.pauseable);
			savedWord = save.firstWord;
		}
		
		restored = true;

		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks the word cache stale, switches the database language and refreshes subjects and every
	 * cached UI string, then notifies the shared overlays that exist and updates the notification
	 * text. Subjects already loaded are updated in place, so references held elsewhere stay valid.
	 */
	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
		setUpdateWords(true);
		
		// "ES" is passed to the database as an empty language.
		getDBHelper().getDBSelect().setCurrentLanguage("ES".equals(newLanguage) ? "" : newLanguage);

		Map<Integer, Subject> newSubjects = getDBHelper().getDBSelect().getSubjects();
		
		if(subjects == null) {
			subjects = newSubjects;
		}
		else {
			for(Map.Entry<Integer, Subject> entry : subjects.entrySet()) {
				// keep same subject reference but copy all member fields from retrieved subject
				entry.getValue().set(newSubjects.get(entry.getKey()));
			}
		}
		
		resumeString = getString("pause_dialog_resume");
		restartString = getString("pause_dialog_restart");
		skipString = getString("pause_dialog_skip");
		menuString = getString("pause_dialog_menu");

		// The pause dialog texts may change length, so their shared size is reset to the base font
		// size before fitting again.
		if(pauseTextsAggr != null) {
			pauseTextsAggr.reset(BASE_FONT_SIZE);
		}
		
		fbNetworkErrorString = getString("facebook_network_error");
		fbInviteOfflineString = getString("facebook_invite_offline");
		fbInvitePostedString = getString("facebook_invite_posted");
		fbInvitePostName = getString("facebook_invite_post_name");
		fbInvitePostCaption = getString("facebook_invite_post_caption");
		fbInvitePostDescription = getString("facebook_invite_post_description");
		fbInviteSentString = getString("facebook_invite_sent");
		fbScorePostName = fbInvitePostName;
		fbScorePostCaption = fbInvitePostCaption;
		fbScorePostDescription = getString("facebook_score_post_description");
		fbScorePostedString = getString("facebook_score_posted");
		fbScoreOfflineString = getString("facebook_score_offline");
		
		if(gamesWheel != null) {
			gamesWheel.onLanguageChanged(oldLanguage, newLanguage);
		}
		
		if(resultDialog != null) {
			resultDialog.onLanguageChanged(oldLanguage, newLanguage);
		}
		
		if(tapToStartScene != null) {
			tapToStartScene.onLanguageChanged(oldLanguage, newLanguage);
		}
		
		if(loadingScene != null) {
			loadingScene.onLanguageChanged(oldLanguage, newLanguage);
		}
		
		// Stores the notification text in the new language for the current user.
		NotificationHelper.setNotificationText(this, currentUserID, getString("notification_text"));
	}
}
