/*
 * Builds and runs the app's menu screen as a game activity. loadResources packs texture regions
 * into five pooled atlases, and createScene builds nine menus from those regions and opens the
 * main menu, so loadResources has to run first. The open menus form a stack in openedMenus:
 * openMenu pushes a menu and drops the old top's touch areas, and onBackPressed pops the top and
 * hands control back to the menu below. An optional IOnMenuChanged listener hears both moves. save
 * records the stack's tags and the learn and learn-history state, and load replays them onto a
 * scene that createScene has already built with the main menu at the bottom.
 */
package com.mobile.bizo.fiszki.app;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.Configuration;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.LearningGameActivity;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PausableGameActivity;
import com.mobile.bizo.fiszki.app.LearnHistoryMenu.LearnHistorySave;
import com.mobile.bizo.fiszki.app.LearnMenu.LearnSave;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.background.Background;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;

/**
 * Reuses the LearningGameActivity lifecycle (resources, scene, sounds, tutorials, save/load) for a
 * screen that is not a playable game. That is why the reset, restart, clean, loss and tap-to-start
 * hooks below are no-ops or return false.
 */
public class MenuActivity extends LearningGameActivity {
	public static final float SLIDE_ANIMATION_DURATION = 0.5f;
	
	/**
	 * Tile geometry for every GameEntity. Both kinds share the icon height of 121 and the name
	 * height of 68. Learning tiles are 130 wide and casual tiles 140, and the spacing values of 25
	 * and 32 go to LearningGamesMenu and CasualGamesMenu.
	 */
	private static final float GAME_ICON_RECT_HEIGHT = 121;
	private static final float GAME_NAME_RECT_HEIGHT = 68;
	private static final float GAME_WIDTH = 130;
	private static final float CASUAL_GAME_WIDTH = 140;
	private static final float GAME_SPACING_X = 25;
	private static final float CASUAL_GAME_SPACING_X = 32;
	/**
	 * Two colour sets, one picked by createLearningGameEntity and the other by
	 * createCasualGameEntity. The progress foreground is the same Color.WHITE instance for both
	 * kinds, and only the progress backgrounds differ.
	 */
	private static final Color GAME_ICON_RECT_COLOR = new Color(0.886f, 0.129f, 0.102f, 1f);
	private static final Color GAME_NAME_RECT_COLOR = new Color(0.922f, 0.212f, 0.184f, 1f);
	private static final Color CASUAL_GAME_ICON_RECT_COLOR = new Color(0.576f, 0.067f, 0.341f, 1f);
	private static final Color CASUAL_GAME_NAME_RECT_COLOR = new Color(0.655f, 0.082f, 0.408f, 1f);
	private static final Color GAME_PROGRESS_COLOR = Color.WHITE;
	private static final Color GAME_PROGRESS_BACKGROUND_COLOR = new Color(1f, 0.408f, 0.357f, 1f);
	private static final Color CASUAL_GAME_PROGRESS_COLOR = GAME_PROGRESS_COLOR;
	private static final Color CASUAL_GAME_PROGRESS_BACKGROUND_COLOR = new Color(0.729f, 0.247f, 0.561f, 1f);
	
	/**
	 * One tag per menu. A tag is the key in allMenus and the form a menu takes in a MenuSave
	 * stack.
	 */
	public static enum MenuTag {
		MAIN,
		GAMES,
		CASUAL_GAMES,
		LEARN,
		LEARN_HISTORY,
		SETS,
		INFO,
		SETTINGS,
		SCOREBOARD
	}
	
	/**
	 * onMenuOpened gets the previous top as previousMenu, which is null when the stack was empty.
	 * onMenuClosed gets the popped menu and the menu that is the new top.
	 */
	public static interface IOnMenuChanged {
		void onMenuClosed(IMenu closedMenu, IMenu currentMenu);
		void onMenuOpened(IMenu previousMenu, IMenu openedMenu);
	}
	
	/** Menus */
	private MainMenu mainMenu;
	private LearningGamesMenu gamesMenu;
	private CasualGamesMenu casualGamesMenu;
	private LearnMenu learnMenu;
	private LearnHistoryMenu learnHistoryMenu;
	private SetsMenu setsMenu;
	private InfoMenu infoMenu;
	private SettingsMenu settingsMenu;
	private ScoreboardMenu scoreboardMenu;
	private IOnMenuChanged listener;
	/**
	 * Filled once in createScene from each menu's own getMenuTag(). load uses it to turn saved
	 * tags back into menus, and onLanguageChanged uses it to reach every menu, opened or not.
	 */
	private Map<MenuTag, IMenu> allMenus = new HashMap<MenuActivity.MenuTag, IMenu>();
	/**
	 * Stack of open menus, with the last element as the current (top) menu and the main menu at
	 * the bottom once createScene has run. openMenu and onBackPressed change it only while holding
	 * its monitor.
	 */
	private LinkedList<IMenu> openedMenus = new LinkedList<IMenu>();
	
	/** Atlases */
	private BuildableBitmapTextureAtlas mainAndSettingsTextureAtlas;
	/**
	 * Every atlas comes from the MainActivity pool in loadResources. Main and settings regions
	 * share one atlas, and so do sets and scoreboard regions, while learn, games and info each get
	 * their own.
	 */
	private BuildableBitmapTextureAtlas learnTextureAtlas;
	private BuildableBitmapTextureAtlas gamesTextureAtlas;
	private BuildableBitmapTextureAtlas infoTextureAtlas;
	private BuildableBitmapTextureAtlas setsAndScoreboardTextureAtlas;

	/** Menu texture regions - main */
	private TextureRegion menuBackgroundTextureRegion;
	private TextureRegion menuSetsTextureRegion;
	private TextureRegion menuInfoTextureRegion;
	private TextureRegion menuSettingsTextureRegion;
	private TextureRegion menuScoreboardTextureRegion;
	private TextureRegion menuProTextureRegion;
	
	/** Menu texture regions - learn */
	private TextureRegion learnCardTextureRegion;
	private TextureRegion learnBackTextureRegion;
	private TextureRegion learnNoTextureRegion;
	private TextureRegion learnYesTextureRegion;
	private TextureRegion learnDeleteTextureRegion;
	private TextureRegion learnShowTextureRegion;
	private TiledTextureRegion learnPronunciationTextureRegion;
	private TextureRegion learnGamesTextureRegion;
	private TextureRegion learnSettingsTextureRegion;
	private TextureRegion learnReviseTextureRegion;
	private TextureRegion learnBuyTextureRegion;
	private TextureRegion learnGamesIconTextureRegion;
	private TextureRegion learnSettingsIconTextureRegion;
	private TextureRegion learnReviseIconTextureRegion;
	private TextureRegion learnBuyIconTextureRegion;
	private TextureRegion learnReportErrorTextureRegion;
	private TextureRegion learnReportErrorPressedTextureRegion;
	private TextureRegion learnHistoryTextureRegion;
	private TextureRegion learnHistoryLeftLineTextureRegion;
	private TextureRegion learnHistoryRightLineTextureRegion;
	private TextureRegion learnHistoryBackTextureRegion;
	private TiledTextureRegion learnHistoryPreviousDayTextureRegion;
	private TiledTextureRegion learnHistoryNextDayTextureRegion;
	
	/** Menu texture regions - games */
	private TextureRegion gamesBackTextureRegion;
	private TextureRegion casualGamesBackTextureRegion;
	private TextureRegion bomberTextureRegion;
	private TextureRegion invadersTextureRegion;
	private TextureRegion snakeTextureRegion;
	private TextureRegion quizTextureRegion;
	private TextureRegion balloonsTextureRegion;
	private TextureRegion pairsTextureRegion;
	private TextureRegion marmotsTextureRegion;
	private TextureRegion blocksTextureRegion;
	private TextureRegion memoryTextureRegion;
	private TextureRegion bugsTextureRegion;
	private TextureRegion helicopterTextureRegion;
	private TextureRegion casualButtonTextureRegion;
	private TiledTextureRegion gamesScrollLeftTextureRegion;
	private TiledTextureRegion gamesScrollRightTextureRegion;
	private TiledTextureRegion gamesScrollIndicatorTextureRegion;
	private TextureRegion gameLockedTextureRegion;
	
	/** Game entities */
	private GameEntity bomber;
	private GameEntity invaders;
	private GameEntity snake;
	private GameEntity quiz;
	private GameEntity balloons;
	private GameEntity pairs;
	private GameEntity marmots;
	private GameEntity blocks;
	private GameEntity memory;
	private GameEntity bugs;
	private GameEntity helicopter;
	
	/** Menu texture regions - sets */
	private TextureRegion setsBackTextureRegion;
	private TextureRegion setsIconTextureRegion;
	private TextureRegion setsListBackgroundTextureRegion;
	private TiledTextureRegion setsDiffultyCheckboxTextureRegion;
	private TextureRegion setsDifficultySeparatorTextureRegion;
	private TextureRegion setsBuyProTextureRegion;
	private TextureRegion setsBuyProPressedTextureRegion;
	private TiledTextureRegion setsSubjectBackgroundTextureRegion;
	private TiledTextureRegion setsTickTextureRegion;
	
	/** Menu texture regions - info */
	private TextureRegion infoBackgroundTextureRegion;
	private TextureRegion infoCalendarCellMarkedTextureRegion;
	private TextureRegion infoCalendarCellSelectedTextureRegion;
	private TextureRegion infoChartPointTextureRegion;
	
	/** Menu texture regions - settings */
	private TextureRegion settingsBackgroundTextureRegion;
	private TextureRegion settingsWordsTextureRegion;
	private TextureRegion settingsWordsFillingTextureRegion;
	private TiledTextureRegion settingsBarIndicatorTextureRegion;
	/**
	 * Keyed by the upper-cased language abbreviation, with iteration order following
	 * Configuration.LANGUAGES because the map is linked. For example, an entry "en" would be
	 * stored under "EN" and loaded from settings_lang_en.png.
	 */
	private Map<String, TextureRegion> settingsLanguagesTextureRegions = new LinkedHashMap<String, TextureRegion>();
	private TextureRegion settingsLanguageChosenTextureRegion;
	private TextureRegion settingsOffOnTextureRegion;
	private TiledTextureRegion settingsMusicTextureRegion;
	private TiledTextureRegion settingsSoundsTextureRegion;
	private TiledTextureRegion settingsVibrationTextureRegion;
	private TextureRegion settingsUnlockTextureRegion;
	private TextureRegion settingsPrivacyPolicyTextureRegion;
	private TextureRegion settingsNotificationDaysTextureRegion;
	private TextureRegion settingsNotificationDaysFillingTextureRegion;
	
	/** Menu texture regions - scoreboard */
	private TextureRegion scoreboardBackTextureRegion;
	private TextureRegion scoreboardIconTextureRegion;
	private TiledTextureRegion scoreboardComboboxTextureRegion;
	private TextureRegion scoreboardComboboxItemSelectionTextureRegion;
	private TextureRegion scoreboardInviteTextureRegion;
	private TextureRegion scoreboardDefaultPhotoTextureRegion;
	private TextureRegion scoreboardLoadingTextureRegion;
	
	public MenuActivity(MainActivity context) {
		super(context);
	}

	@Override
	public GameTag getTag() {
		return GameTag.MENU;
	}

	/**
	 * These getters return null until createScene has built the menus.
	 */
	public SetsMenu getSetsMenu() {
		return setsMenu;
	}
	
	public SettingsMenu getSettingsMenu() {
		return settingsMenu;
	}
	
	public LearnHistoryMenu getLearnHistoryMenu() {
		return learnHistoryMenu;
	}
	
	public ScoreboardMenu getScoreboardMenu() {
		return scoreboardMenu;
	}
	
	/**
	 * Creates every region from an asset file into its atlas, then packs the atlases only when
	 * buildAtlas is true. When it is false, the regions stay unpacked in their atlases until
	 * something else builds them.
	 */
	@Override
	public void loadResources(boolean buildAtlas) {
		// The base path is static on the factory, so it applies to every later createFromAsset
		// call, including those in other code that runs after this one.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/app/");
		
		// Two large and three medium atlases are requested by index from the pool, and the indices
		// pick which pooled atlas each group of regions lands in.
		mainAndSettingsTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(0);
		learnTextureAtlas = mainActivity.getTextureAtlasesPool().obtainLargeAtlas(1);		
		gamesTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(1);
		infoTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(2);
		setsAndScoreboardTextureAtlas = mainActivity.getTextureAtlasesPool().obtainMediumAtlas(0);
		
		menuBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "menu_background.png");
		menuSetsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "menu_sets.png");
		menuInfoTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "menu_info.png");
		menuSettingsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "menu_settings.png");
		menuScoreboardTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "menu_scoreboard.png");
		menuProTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "menu_pro.png");
		
		learnCardTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_card.png");
		learnBackTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_back.png");
		learnNoTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_no.png");
		learnYesTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_yes.png");
		learnDeleteTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_delete.png");
		learnShowTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_show.png");
		// A 2x1 tiled region splits the image into two frames side by side. The other
		// createTiledFromAsset calls with 2 and 1 do the same.
		learnPronunciationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(learnTextureAtlas, assets, "learn_pronunciation.png", 2, 1);
		learnGamesTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_games.png");
		learnSettingsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_settings.png");
		learnReviseTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_revise.png");
		learnBuyTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_buy.png");
		learnGamesIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_games_icon.png");
		learnSettingsIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_settings_icon.png");
		learnReviseIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_revise_icon.png");
		learnBuyIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_buy_icon.png");
		learnReportErrorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_report_error.png");
		learnReportErrorPressedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_report_error_pressed.png");
		learnHistoryTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_history_book.png");
		learnHistoryLeftLineTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_history_left_line.png");
		learnHistoryRightLineTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_history_right_line.png");
		learnHistoryBackTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(learnTextureAtlas, assets, "learn_history_back.png");
		learnHistoryPreviousDayTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(learnTextureAtlas, assets, "learn_history_previous_day.png", 2, 1);
		learnHistoryNextDayTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(learnTextureAtlas, assets, "learn_history_next_day.png", 2, 1);
		
		gamesBackTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "games_back.png");
		casualGamesBackTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "casual_games_back.png");
		bomberTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "bomber.png");
		invadersTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "invaders.png");
		snakeTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "snake.png");
		quizTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "puzzle.png");
		balloonsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "balloons.png");
		pairsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "pairs.png");
		marmotsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "marmots.png");
		blocksTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "blocks.png");
		memoryTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "memory.png");
		bugsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "bugs.png");
		helicopterTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "helicopter.png");
		casualButtonTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "games_casual_button.png");
		gamesScrollLeftTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(gamesTextureAtlas, assets, "games_scroll_left.png", 2, 1);
		gamesScrollRightTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(gamesTextureAtlas, assets, "games_scroll_right.png", 2, 1);
		gamesScrollIndicatorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(gamesTextureAtlas, assets, "games_scroll_indicator.png", 2, 1);
		gameLockedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(gamesTextureAtlas, assets, "game_locked.png");
		
		setsListBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_list_background.png");
		// A 1x3 tiled region splits the image into three frames stacked vertically.
		setsSubjectBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_subject_background.png", 1, 3);
		setsTickTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_tick.png", 2, 1);
		setsBackTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_back.png");
		setsIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_icon.png");
		setsDiffultyCheckboxTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_difficulty_checkbox.png", 2, 1);
		setsDifficultySeparatorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_difficulty_separator.png");
		setsBuyProTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_buy.png");
		setsBuyProPressedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "sets_buy_pressed.png");	
		
		scoreboardBackTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "scoreboard_back.png");
		scoreboardIconTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "scoreboard_icon.png");
		scoreboardComboboxTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(setsAndScoreboardTextureAtlas, assets, "scoreboard_combobox.png", 2, 1);
		scoreboardComboboxItemSelectionTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "scoreboard_combobox_item_selection.png");
		scoreboardInviteTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "scoreboard_invite.png");
		scoreboardDefaultPhotoTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "scoreboard_default_photo.png");
		scoreboardLoadingTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(setsAndScoreboardTextureAtlas, assets, "scoreboard_loading.png");
		
		infoBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(infoTextureAtlas, assets, "info_background.png");
		infoCalendarCellMarkedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(infoTextureAtlas, assets, "info_calendar_cell_marked.png");
		infoCalendarCellSelectedTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(infoTextureAtlas, assets, "info_calendar_cell_selected.png");
		infoChartPointTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(infoTextureAtlas, assets, "chart_point.png");
		
		settingsBackgroundTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_background.png");
		settingsWordsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_words.png");
		settingsWordsFillingTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_words_filling.png");
		settingsBarIndicatorTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mainAndSettingsTextureAtlas, assets, "settings_bar_indicator.png", 2, 1);
		// One flag region per configured language. The file name uses the lower-case abbreviation
		// and the map key uses the upper-case one.
		for(String abbr: Configuration.LANGUAGES) {
			settingsLanguagesTextureRegions.put(abbr.toUpperCase(), BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_lang_" + abbr.toLowerCase() + ".png"));
		}
		settingsLanguageChosenTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_language_chosen.png");
		settingsOffOnTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_off_on.png");
		settingsMusicTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mainAndSettingsTextureAtlas, assets, "settings_music.png", 2, 1);
		settingsSoundsTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mainAndSettingsTextureAtlas, assets, "settings_sounds.png", 2, 1);
		settingsVibrationTextureRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(mainAndSettingsTextureAtlas, assets, "settings_vibration.png", 2, 1);
		settingsUnlockTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_unlock.png");
		settingsPrivacyPolicyTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_privacy_policy.png");
		settingsNotificationDaysTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_notification_days.png");
		settingsNotificationDaysFillingTextureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mainAndSettingsTextureAtlas, assets, "settings_notification_days_filling.png");
		
		// Each build lays out that atlas's sources with the BlackPawn packer, using one pixel each
		// for border spacing, source spacing and source padding. All five builds sit in one try
		// block, so an exception from one build skips the builds after it, and the error is only
		// logged.
		if(buildAtlas) {
			try {
				mainAndSettingsTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				learnTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				gamesTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				infoTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
				setsAndScoreboardTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(1, 1, 1));
			} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
				Debug.e(e);
			}
		}

		// Called after this class's regions are set up, so the superclass's own resources load
		// second, with the same buildAtlas flag.
		super.loadResources(buildAtlas);
	}
	
	@Override
	public void onStartEngine() {
		// The shared click sound is resumed and paused together with the engine. This screen has
		// no sounds of its own (see getSounds).
		resumeSound(mainActivity.getClickSound());
	}
	
	@Override
	public void onStopEngine() {
		pauseSound(mainActivity.getClickSound());
	}
	
	/**
	 * Builds every menu, registers them in allMenus, and opens the main menu. It depends on the
	 * regions from loadResources and must run before any open, back, save or load call that
	 * touches the menus.
	 */
	@Override
	public Scene createScene() {
		gameScene = new Scene();
		// The transparent background lets whatever is drawn beneath the scene show through.
		gameScene.setBackground(new Background(Color.TRANSPARENT));

		// With touch-area binding on for down and move, a touch that starts on a touch area keeps
		// going to that area as the finger moves, even outside it.
		gameScene.setTouchAreaBindingOnActionDownEnabled(true);
		gameScene.setTouchAreaBindingOnActionMoveEnabled(true);
		
		/** Main menu settings */
		mainMenu = new MainMenu(0, 0, vboManager, mainActivity, this, gameScene, 
				menuBackgroundTextureRegion, 
				menuSetsTextureRegion, 
				menuInfoTextureRegion, 
				menuSettingsTextureRegion, 
				menuScoreboardTextureRegion, 
				menuProTextureRegion);
		// The main menu sits at the origin and is the only menu visible at first.
		gameScene.attachChild(mainMenu);
		/** Learning games menu settings */
		createGamesMenu();
		/** Casual games menu settings */
		createCasualGamesMenu();
		/** Learn menu settings */
		learnMenu = new LearnMenu(-PausableGameActivity.CAMERA_WIDTH, 0, vboManager, mainActivity, this, gameScene,
				learnBackTextureRegion, 
				learnCardTextureRegion, 
				learnNoTextureRegion, 
				learnYesTextureRegion, 
				learnDeleteTextureRegion, 
				learnShowTextureRegion, 
				learnPronunciationTextureRegion, 
				learnGamesTextureRegion, 
				learnGamesIconTextureRegion,
				learnSettingsTextureRegion, 
				learnSettingsIconTextureRegion,
				learnReviseTextureRegion, 
				learnReviseIconTextureRegion,
				learnBuyTextureRegion, 
				learnBuyIconTextureRegion,
				learnReportErrorTextureRegion,
				learnReportErrorPressedTextureRegion);
		gameScene.attachChild(learnMenu);
		// The learn-history menu starts one camera height above the origin and is attached to the
		// learn menu rather than the scene, so it moves with the learn menu.
		learnHistoryMenu = new LearnHistoryMenu(0, -PausableGameActivity.CAMERA_HEIGHT, vboManager, mainActivity, this, gameScene, 
				learnHistoryTextureRegion, 
				learnHistoryLeftLineTextureRegion, 
				learnHistoryRightLineTextureRegion, 
				learnHistoryPreviousDayTextureRegion, 
				learnHistoryNextDayTextureRegion,
				learnHistoryBackTextureRegion);
		learnMenu.attachChild(learnHistoryMenu);
		/** Other settings */
		setsMenu = new SetsMenu(0, 0, vboManager, mainActivity, this,  gameScene,
				setsBackTextureRegion,
				setsIconTextureRegion,
				setsListBackgroundTextureRegion,
				setsDiffultyCheckboxTextureRegion,
				setsDifficultySeparatorTextureRegion,
				setsSubjectBackgroundTextureRegion,
				setsTickTextureRegion,
				setsBuyProTextureRegion,
				setsBuyProPressedTextureRegion);

		infoMenu = new InfoMenu(0, 0, vboManager, mainActivity, this, gameScene, 
				infoBackgroundTextureRegion, 
				infoCalendarCellMarkedTextureRegion, 
				infoCalendarCellSelectedTextureRegion, 
				infoChartPointTextureRegion);
		
		settingsMenu = new SettingsMenu(0, 0, vboManager, mainActivity, this, gameScene, 
				settingsBackgroundTextureRegion, 
				settingsWordsTextureRegion, 
				settingsWordsFillingTextureRegion, 
				settingsBarIndicatorTextureRegion, 
				settingsLanguagesTextureRegions, 
				settingsLanguageChosenTextureRegion, 
				settingsOffOnTextureRegion, 
				settingsMusicTextureRegion, 
				settingsSoundsTextureRegion, 
				settingsVibrationTextureRegion, 
				settingsPrivacyPolicyTextureRegion, 
				settingsUnlockTextureRegion, 
				settingsNotificationDaysTextureRegion, 
				settingsNotificationDaysFillingTextureRegion);
		scoreboardMenu = new ScoreboardMenu(0, 0, vboManager, mainActivity, this, gameScene, 
				scoreboardBackTextureRegion, 
				scoreboardIconTextureRegion, 
				scoreboardComboboxTextureRegion, 
				scoreboardComboboxItemSelectionTextureRegion, 
				scoreboardDefaultPhotoTextureRegion, 
				scoreboardLoadingTextureRegion, 
				scoreboardInviteTextureRegion);
		
		// All nine menus must exist at this point because getMenuTag() is called on each of them.
		// If two menus reported the same tag, the later one would replace the earlier one in the
		// map.
		IMenu[] allMenusArray = new IMenu[]{mainMenu, gamesMenu, casualGamesMenu, learnMenu, learnHistoryMenu, setsMenu, infoMenu, settingsMenu, scoreboardMenu};
		for(IMenu menu : allMenusArray) {
			allMenus.put(menu.getMenuTag(), menu);
		}
		
		// Runs before the first open, so the main, sets and settings menus already show or hide
		// their buy options when they appear.
		updateBuyButtonsVisibility();
		
		// Pushes the main menu as the bottom of the stack without a click sound. Any listener
		// already set receives null as the previous menu.
		openMenu(mainMenu, false);

		// openMenu never registers the new menu's touch areas. This call clears the scene's areas
		// and registers the main menu's, which makes it touchable.
		menuOpened(mainMenu);
		
		return gameScene;
	}

	/**
	 * Builds the seven learning-game tiles and the menu that holds them. Only the pairs and bomber
	 * tiles get an explicit learnt-words threshold, and the others keep whatever GameEntity uses
	 * by default.
	 */
	private void createGamesMenu() {
		quiz = createLearningGameEntity(quizTextureRegion, "Quiz", GameTag.QUIZ);
		invaders = createLearningGameEntity(invadersTextureRegion, "Invaders", GameTag.INVADERS);
		snake = createLearningGameEntity(snakeTextureRegion, "Snake", GameTag.SNAKE);
		balloons = createLearningGameEntity(balloonsTextureRegion, "Balloons", GameTag.BALLOONS);
		pairs = createLearningGameEntity(pairsTextureRegion, "Pairs", GameTag.PAIRS);
		pairs.setWordsLearntCountToUnlock(MainActivity.PAIRS_LEARNT_WORDS_TO_UNLOCK);
		marmots = createLearningGameEntity(marmotsTextureRegion, "Marmots", GameTag.MARMOTS);
		bomber = createLearningGameEntity(bomberTextureRegion, "Bomber", GameTag.BOMBER);
		bomber.setWordsLearntCountToUnlock(MainActivity.BOMBER_LEARNT_WORDS_TO_UNLOCK);
		
		// The menu starts one camera width to the right of the origin.
		gamesMenu = new LearningGamesMenu(PausableGameActivity.CAMERA_WIDTH, 0, vboManager, mainActivity, this, gameScene,
				gamesBackTextureRegion,
				casualButtonTextureRegion,
				gamesScrollLeftTextureRegion,
				gamesScrollRightTextureRegion,
				gamesScrollIndicatorTextureRegion,
				GAME_SPACING_X,
				quiz,
				invaders,
				snake,
				balloons,
				pairs,
				marmots,
				bomber);
		// The slide offset is the negation of the start position, so start plus offset lands on
		// the origin: CAMERA_WIDTH + (-CAMERA_WIDTH) = 0 on x.
		gamesMenu.setSlideRelPos(-PausableGameActivity.CAMERA_WIDTH, 0);
		gameScene.attachChild(gamesMenu);
	}

	/**
	 * Builds the four casual-game tiles, of which only memory gets an explicit learnt-words
	 * threshold.
	 */
	private void createCasualGamesMenu() {	
		blocks = createCasualGameEntity(blocksTextureRegion, "Blocks", GameTag.BLOCKS);
		bugs = createCasualGameEntity(bugsTextureRegion, "Bugs", GameTag.BUGS);
		helicopter = createCasualGameEntity(helicopterTextureRegion, "Helicopter", GameTag.HELICOPTER);
		memory = createCasualGameEntity(memoryTextureRegion, "Memory", GameTag.MEMORY);
		memory.setWordsLearntCountToUnlock(MainActivity.MEMORY_LEARNT_WORDS_TO_UNLOCK);
		
		// The menu starts one camera height below the origin.
		casualGamesMenu = new CasualGamesMenu(0, PausableGameActivity.CAMERA_HEIGHT, vboManager, mainActivity, this, gameScene,
				casualGamesBackTextureRegion, 
				CASUAL_GAME_SPACING_X, 
				blocks, 
				bugs, 
				helicopter, 
				memory);
		// As with the games menu, start (0, CAMERA_HEIGHT) plus offset (0, -CAMERA_HEIGHT) gives
		// (0, 0).
		casualGamesMenu.setSlideRelPos(0, -PausableGameActivity.CAMERA_HEIGHT);
		gameScene.attachChild(casualGamesMenu);
	}
	
	private GameEntity createLearningGameEntity(TextureRegion iconTextureRegion, String gameName, GameTag gameTag) {
		GameEntity result = createGameEntity(GAME_WIDTH, iconTextureRegion, gameName, GAME_ICON_RECT_COLOR, GAME_NAME_RECT_COLOR,
				GAME_PROGRESS_COLOR, GAME_PROGRESS_BACKGROUND_COLOR, vboManager, gameTag);
		// This flag is turned off for learning tiles only, and casual tiles keep GameEntity's
		// default.
		result.setActionDownRequiredToClick(false);
		return result;
	}
	
	private GameEntity createCasualGameEntity(TextureRegion iconTextureRegion, String gameName, GameTag gameTag) {
		GameEntity result = createGameEntity(CASUAL_GAME_WIDTH, iconTextureRegion, gameName, CASUAL_GAME_ICON_RECT_COLOR, CASUAL_GAME_NAME_RECT_COLOR,
				CASUAL_GAME_PROGRESS_COLOR, CASUAL_GAME_PROGRESS_BACKGROUND_COLOR, vboManager, gameTag);
		// Marks the tile as casual, which is the only difference from learning tiles apart from
		// size and colours.
		result.setCasualGame(true);
		return result;
	}
	
	/**
	 * Every tile is created at (0, 0) with the shared locked overlay and font. The click listener
	 * captures the final entity and gameTag, so each tile launches its own game.
	 */
	private GameEntity createGameEntity(float width, TextureRegion iconTextureRegion, String gameName, Color iconRectColor,
			Color nameRectColor, Color progressColor, Color progressBackgroundColor, VertexBufferObjectManager vboManager, final GameTag gameTag) {
		final GameEntity entity = new GameEntity(0, 0, width, GAME_ICON_RECT_HEIGHT, GAME_NAME_RECT_HEIGHT,
				iconTextureRegion, gameLockedTextureRegion,
				mainActivity.getFont(), 
				gameName, 
				iconRectColor, 
				nameRectColor,
				progressColor,
				progressBackgroundColor,
				vboManager,
				null);
		entity.setOnClickListener(new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle clickableRectangle, float touchX, float touchY) {
				// The checks run in a fixed order. A locked tile shows its learnt-words threshold,
				// a tile blocked on repetitions shows that dialog, and only a tile that is neither
				// launches the game. For example, a locked pairs tile shows
				// MainActivity.PAIRS_LEARNT_WORDS_TO_UNLOCK.
				if (entity.isLocked()) {
					mainActivity.showGameLockedDialog(entity.getWordsLearntCountToUnlock());
				} else if(entity.isBlockedOnRepetitions()) {
					mainActivity.showGameBlockedOnRepetitionsDialog();
				} else {
					// The click sound plays only on a launch, and the dialog paths stay silent.
					playSound(mainActivity.getClickSound());
					
					mainActivity.launchGame(gameTag);
					
					// The analytics event goes out only when a tracker exists. It records one
					// "Entry" under "Games", labelled with the game tag's label and carrying the
					// value 1.
					Tracker tracker = mainActivity.getAnalyticsTracker();
					if(tracker != null) {
						tracker.send(new HitBuilders.EventBuilder()
				         	.setCategory("Games")
				         	.setAction("Entry")
				         	.setLabel(gameTag.getGoogleAnalyticsLabel())
				         	.setValue(1L)
				         	.build());
					}
				}
			}
		});
		return entity;
	}
	
	/**
	 * Updates locked status of games.
	 */
	public void updateGamesLockedStatus() {
		// Gathers the learnt-word total and the user's unlock flag, then refreshes the
		// last-repetition info before reading today's repetition count, so the count reflects that
		// refresh. Both game menus receive the same three values.
		int totalLearnCount = mainActivity.getAllLearntWordsCount();
		boolean unlockGames = mainActivity.getDBHelper().getDBSelect().getUserAccess(mainActivity.getCurrentUserID()).isUnlockGames();
		mainActivity.updateLastRepetitionInfo();
		int totalRepeatsCount = mainActivity.getTodayRepetitionsCount();
		
		gamesMenu.updateLockedStatus(totalLearnCount, totalRepeatsCount, unlockGames);
		casualGamesMenu.updateLockedStatus(totalLearnCount, totalRepeatsCount, unlockGames);
	}
	
	/**
	 * Forwards the purchase to the learn menu only, and no other menu is told here.
	 */
	public void onWordsAccessBought() {
		learnMenu.onWordsAccessBought();
	}

	/**
	 * Updates visibility of everything connected with buying options.
	 */
	public void updateBuyButtonsVisibility() {
		// One flag from MainActivity drives the buy options in three menus, so they always agree.
		// It must not run before createScene, because the menus are still null until then.
		boolean isBuyOfferNecessary = mainActivity.isBuyOfferNecessary();
		mainMenu.updateBuyButtonVisibility(isBuyOfferNecessary);
		setsMenu.updateBuyButtonVisibility(isBuyOfferNecessary);
		settingsMenu.changeUnlockOptionVisibility(isBuyOfferNecessary);
	}
	
	/**
	 * Keeps a single listener. A later call replaces it, and passing null stops notifications.
	 */
	public void setOnMenuChangedListener(IOnMenuChanged listener) {
		this.listener = listener;
	}
	
	public MainMenu getMainMenu() {
		return mainMenu;
	}
	
	public LearningGamesMenu getLearningGamesMenu() {
		return gamesMenu;
	}
	
	public LearnHistoryMenu getLearningHistoryMenu() {
		return learnHistoryMenu;
	}
	
	/**
	 * Returns the top of the stack, or null only before the first menu has been opened.
	 */
	private IMenu getCurrentMenu() {
		return openedMenus.isEmpty() ? null : openedMenus.getLast();
	}
	
	public void openLearnMenu() {
		openMenu(learnMenu, true);
	}
	
	public void openLearnHistoryMenu() {
		openMenu(learnHistoryMenu, true);
	}
	
	/**
	 * Lock status is refreshed just before opening, so the tiles reflect the current word and
	 * repetition counts. The casual-games opener does the same.
	 */
	public void openGamesMenu() {
		updateGamesLockedStatus();
		openMenu(gamesMenu, true);
	}
	
	public void openCasualGamesMenu() {
		updateGamesLockedStatus();
		openMenu(casualGamesMenu, true);
	}
	
	public void openSetsMenu() {
		openMenu(setsMenu, true);
	}
	
	public void openInfoMenu() {
		openMenu(infoMenu, true);
	}
	
	public void openSettingsMenu() {
		openMenu(settingsMenu, true);
	}
	
	public void openScoreboardMenu() {
		openMenu(scoreboardMenu, true);
	}
	
	/**
	 * Clears every touch area on the scene and registers only this menu's areas, so after the call
	 * no other menu's areas stay live.
	 */
	public void menuOpened(IMenu menu) {
		handleMenuTouchAreas(menu, true);
	}
	
	/**
	 * Re-registers the current top's areas in the same way as menuOpened. LinkedList.getLast
	 * throws NoSuchElementException if the stack is empty.
	 */
	public void menuClosed() {
		handleMenuTouchAreas(openedMenus.getLast(), true);
	}
	
	/**
	 * Pushing is skipped only when the menu is already the top. A menu deeper in the stack can be
	 * pushed again and then appears twice. The order is: unregister the old top's areas, push,
	 * call onOpen(immediate), then notify the listener. The new menu's areas are registered only
	 * through menuOpened.
	 */
	private void openMenu(IMenu menu, boolean playClickSound, boolean immediate) {
		if(playClickSound) {
			playSound(mainActivity.getClickSound());
		}
		// This lock on openedMenus is the same one onBackPressed takes, so a push and a pop cannot
		// interleave.
		synchronized(openedMenus) {
			if(openedMenus.isEmpty() || openedMenus.getLast() != menu) {
				IMenu lastMenu = null;
				if(!openedMenus.isEmpty()) {
					lastMenu = openedMenus.getLast();
					handleMenuTouchAreas(lastMenu, false);
				}
				openedMenus.add(menu);				
				menu.onOpen(immediate);				
				if(listener != null) {
					listener.onMenuOpened(lastMenu, menu);
				}
			}
		}
	}
	
	private void openMenu(IMenu menu, boolean playClickSound) {
		openMenu(menu, playClickSound, false);
	}
	
	/**
	 * When the flag is true, every touch area on the scene is removed and then this menu's areas
	 * are registered. When it is false, only this menu's areas are unregistered and other areas
	 * stay. This method synchronises on the activity, not on openedMenus.
	 */
	private synchronized void handleMenuTouchAreas(IMenu menu, boolean clear) {
		if(clear) {
			gameScene.clearTouchAreas();
		}
		for(ITouchArea ta : menu.getMenuTouchAreas()) {
			if(clear) {
				gameScene.registerTouchArea(ta);
			} else {
				gameScene.unregisterTouchArea(ta);
			}
		}
	}
	
	@Override
	public boolean onBackPressed() {
		synchronized (openedMenus) {
			if(openedMenus.size() > 1) {
				playSound(mainActivity.getClickSound());
				
				// Removing at size - 1 takes the top. Its areas are unregistered before
				// onClose(false) runs, and the new top's areas are not registered in this method.
				IMenu closed = openedMenus.remove(openedMenus.size() - 1);
				handleMenuTouchAreas(closed, false);
				closed.onClose(false);
				
				IMenu newScreen = openedMenus.getLast();
				newScreen.onReturn(closed);
				
				if(listener != null) {
					listener.onMenuClosed(closed, newScreen);
				}
				
				return true;
			}
		}
		return super.onBackPressed();
	}
	
	@Override
	public void cleanResources() {
		// The superclass cleans first, and then the local clean hook runs, which does nothing.
		super.cleanResources();
		clean();
	}
	
	@Override
	public void reset() {
		// This shouldn't reset anything
	}
	
	@Override
	public void restart() {
		// This should not do anything
	}
	
	@Override
	protected void clean() {
		// This shouldn't clean anything
	}

	@Override
	protected boolean isWrongAnswersInQuestionNecessary() {
		// The menu asks no questions, so no wrong answers are needed.
		return false;
	}

	@Override
	protected BaseAudioEntity[] getSounds() {
		// An empty array: this screen registers no sounds of its own with the base class, and the
		// click sound it plays comes from MainActivity.
		return new BaseAudioEntity[]{
		};
	}
	
	@Override
	protected List<Runnable> getTutorialConfigs() {
		List<Runnable> result = new ArrayList<Runnable>();
		result.add(new Runnable() {
			@Override
			public void run() {
				mainMenu.hideTexts();
				mainActivity.getTutorial().clean()
					.setText(mainActivity.getString("tutorial_menu0"))
					.setInstruction(mainActivity.getString("tutorial_continue"));
			}
		});
		result.add(new Runnable() {
			@Override
			public void run() {
				mainActivity.getTutorial().clean()
					.setText(mainActivity.getString("tutorial_menu1"));
			}
		});
		result.add(new Runnable() {
			@Override
			public void run() {
				// Arrows 0 to 5 are always placed. The regex replaces each literal backslash, "n"
				// and space in the scoreboard string with a real line break, so "a\n b" becomes
				// two lines.
				mainActivity.getTutorial().clean()
					.setArrowPosWithText(0, 210, 90, 315, mainActivity.getString("tutorial_menu_learn"), VerticalAlign.TOP)
					.setArrowPosWithText(1, 510, 140, 225, mainActivity.getString("tutorial_menu_games"), VerticalAlign.TOP)
					.setArrowPosWithText(2, 90, 350, 225, mainActivity.getString("tutorial_menu_sets"), VerticalAlign.TOP)
					.setArrowPosWithText(3, 290, 350, 315, mainActivity.getString("tutorial_menu_info"), VerticalAlign.TOP)
					.setArrowPosWithText(4, 540, 350, 225, mainActivity.getString("tutorial_menu_settings"), VerticalAlign.TOP)
					.setArrowPosWithText(5, 720, 350, 315, mainActivity.getString("tutorial_menu_scoreboard").replaceAll("\\\\n ", "\n"), VerticalAlign.TOP);
				// The seventh arrow, index 6, is added only while a buy offer is shown, which
				// matches the buy button's visibility.
				if(mainActivity.isBuyOfferNecessary()) {
					mainActivity.getTutorial().setArrowPosWithText(6, 710, 40, 180, mainActivity.getString("buy_offer_dialog_title"), HorizontalAlign.LEFT);
				}
			}
		});
		return result;
	}
	
	/**
	 * Starts the learn tutorial with the given steps only when isLearnTutorialNeeded allows it,
	 * and returns whether it started. The end runnable increments the learn tag's show count,
	 * hides the tutorial, and tells the learn menu, in that order.
	 */
	public boolean startLearnTutorialIfNecessary(List<Runnable> tutorialConfigs) {
		if(isLearnTutorialNeeded(tutorialConfigs)) {
			startTutorial(tutorialConfigs, new Runnable() {
				@Override
				public void run() {
					mainActivity.getDBHelper().getDBSelect().incTutorialShows(getLearnTutorialTag(), mainActivity.getCurrentUserID());
					hideTutorial();
					learnMenu.onLearnTutorialEnded();
				}
			});
			return true;
		}
		return false;
	}
	
	/**
	 * Adds ".learn" to the menu tag's string, so the learn tutorial keeps a show count separate
	 * from the main menu tutorial.
	 */
	private String getLearnTutorialTag() {
		return getTag().toString() + ".learn";
	}
	
	@Override
	public boolean isTutorialNeeded() {
		// Uses the menu tag with this class's own three steps.
		return isTutorialNeeded(getTag().toString(), getTutorialConfigs());
	}
	
	private boolean isLearnTutorialNeeded(List<Runnable> tutorialConfigs) {
		return isTutorialNeeded(getLearnTutorialTag(), tutorialConfigs);
	}
	
	/**
	 * A tutorial is needed when it has steps and has been shown fewer times than the limit. With
	 * the limit of 1 here, a count of 0 means needed and a count of 1 means not needed.
	 */
	private boolean isTutorialNeeded(String tag, List<Runnable> tutorialConfigs) {
		int showsCount = mainActivity.getDBHelper().getDBSelect().getTutorialShows(tag, mainActivity.getCurrentUserID());
		return !tutorialConfigs.isEmpty() && showsCount < getMaxTutorialShowsWithoutEnabledHelp();
	}
	
	@Override
	protected void onTutorialEnded() {
		super.onTutorialEnded();
		if(getCurrentMenu() == mainMenu) {
			mainActivity.disableTouch();
			mainActivity.showChooseLevelDialog();
			mainMenu.showTexts();
		} else if(getCurrentMenu() == learnMenu) {
			learnMenu.onLearnTutorialEnded();
		}
	}
	
	@Override
	protected boolean isTapToStartNeeded() {
		return false;
	}

	@Override
	public void onLanguageChanged(String oldAbbr, String newAbbr) {
		for(IMenu menu : allMenus.values()) {
			menu.onLanguageChanged(oldAbbr, newAbbr);
		}
	}
	
	@Override
	protected int getMaxTutorialShowsWithoutEnabledHelp() {
		return 1;
	}

	@Override
	protected boolean isGameLost() {
		return false;
	}

	@Override
	public GameSave save() {
		MenuSave result = new MenuSave();
		for(IMenu menu : openedMenus) {
			result.openedMenusTags.add(menu.getMenuTag());
		}
		result.learnHistorySave = learnHistoryMenu != null ? learnHistoryMenu.save() : null;
		result.learnSave = learnMenu != null ? learnMenu.save() : null;
		return result;
	}

	@Override
	public void load(GameSave save) {
		if(!(save instanceof MenuSave)) {
			throw new IllegalArgumentException();
		}
		
		MenuSave menuSave = (MenuSave)save;		
		updateGamesLockedStatus();
	
		// The first tag is dropped because createScene already pushed the main menu as the bottom.
		// This changes the save object itself, and a save with no tags makes LinkedList.remove(0)
		// throw IndexOutOfBoundsException.
		menuSave.openedMenusTags.remove(0);
		for(MenuTag tag : menuSave.openedMenusTags) {
			// Menus are reopened in their saved bottom-to-top order, without the click sound and
			// immediately, so each is pushed in turn and the last becomes the top.
			openMenu(allMenus.get(tag), false, true);
		}
		
		// Sub-states are restored only after the stack has been rebuilt, and only when they were
		// saved.
		if(menuSave.learnHistorySave != null) {
			learnHistoryMenu.load(menuSave.learnHistorySave);
		}
		if(menuSave.learnSave != null) {
			learnMenu.load(menuSave.learnSave);
		}
	
	}
	
	/**
	 * Holds what save records: the stack's tags from bottom to top and the optional learn-history
	 * and learn states.
	 */
	private static class MenuSave extends GameSave {
		private LinkedList<MenuTag> openedMenusTags = new LinkedList<MenuTag>();
		private LearnHistorySave learnHistorySave;
		private LearnSave learnSave;
	}

}
