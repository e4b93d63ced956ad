/*
 * Builds a settings screen as an AndEngine entity with these controls: a words-per-day slider, a
 * language picker whose flags slide in from the right, help and auto-share toggles,
 * music/sound/vibration checkboxes, privacy-policy and unlock buttons, and a notification toggle
 * with a day-count slider. Each control's listener writes the change at once for the current user
 * ID, through the main activity's DB helper or NotificationHelper, and initial states are read
 * back from the same place. The constructor builds the groups in a fixed order and then fills
 * every label through onLanguageChanged. Every interactive control is collected in touchAreas for
 * the menu activity. onOpen attaches the menu to the game scene on the update thread; onClose
 * resets the language slider and detaches the menu.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.Checkbox;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.NotificationHelper;
import com.mobile.bizo.fiszki.PausableGameActivity;
import com.mobile.bizo.fiszki.ProgressBar;
import com.mobile.bizo.fiszki.ProgressIndicator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.AutoWrap;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

/**
 * Serves as one menu of the menu activity, which receives this menu's touch areas and open/close
 * calls through IMenu.
 */
public class SettingsMenu extends Entity implements IMenu {

	/**
	 * The slider stores an offset from the minimum, so progress 0..90 maps to 10..100 words.
	 */
	public static final int MIN_WORDS_COUNT = 10;
	public static final int MAX_WORDS_COUNT = 100;
	/**
	 * Length of the language container's horizontal slide, used for every reset of the move
	 * modifier.
	 */
	private static final float LANGUAGE_FLAGS_ANIMATION_DURATION = 1.0f;
	private static final float LABEL_FONT_SIZE = 15.0f;
	private static final float LABEL_X = 50f;
	private static final float OPTIONS_HORIZONTAL_SPACING = 25f;
	private static final float OPTION_Y = 360f;
	private static final float HELP_CENTER_Y = 326f;
	private static final float NOTIFICATION_CENTER_Y = 456f;

	private ClickableRectangle back;
	private Sprite background;
	private AligningLimitedText title;
	private AligningLimitedText wordsCount;
	private AligningLimitedText wordsLabel;
	private AligningLimitedText languageInstruction;
	private AligningLimitedText helpLabel;
	private AligningLimitedText autoShareLabel;
	private AligningLimitedText notificationLabel;
	private AligningLimitedText notificationDaysLabel;
	private AligningLimitedText notificationDaysText;
	private Sprite languageChosenSprite;
	/**
	 * Keyed by the language keys of the constructor's flag map, in the order the flags were laid
	 * out, so the current language's button can be looked up by key.
	 */
	private Map<String, ButtonSprite> languagesButtons = new LinkedHashMap<String, ButtonSprite>();
	private ProgressIndicator wordsIndicator;
	private SettingsBarCheckbox helpCheckbox;
	private SettingsBarCheckbox autoShareCheckbox;
	private SettingsBarCheckbox notificationCheckbox;
	private ProgressIndicator notificationDaysIndicator;

	private Checkbox musicOption;
	private Checkbox soundOption;
	private Checkbox vibrationOption;
	private ButtonSprite privacyPolicyOption;
	private ButtonSprite unlockOption;

	private AligningLimitedText privacyPolicyText;
	private AligningLimitedText unlockText;

	/**
	 * Built in construction order and returned live by getMenuTouchAreas; the language container
	 * is added before its own flag buttons.
	 */
	private List<ITouchArea> touchAreas = new ArrayList<ITouchArea>();

	private MenuActivity menuActivity;

	private MainActivity mainActivity;

	private LanguageContainer languageContainer;
	private MoveXModifier languageContainerMoveModifier;
	/**
	 * Stays false until construction finishes and while a slide animation runs; it gates container
	 * taps, flag clicks and moveLanguageContainer.
	 */
	private boolean languageContainerClickable;

	private Scene gameScene;

	/**
	 * A transparent rectangle twice as wide as needed for one page: the instruction text sits in
	 * the visible first part and the flags start at CAMERA_WIDTH, so sliding it left by
	 * CAMERA_WIDTH swaps the instruction for the flags.
	 */
	private class LanguageContainer extends Rectangle {

		/**
		 * Tracks which page is on screen; set here on a tap and again by moveLanguageContainer,
		 * and cleared by onClose.
		 */
		private boolean flagsShown;

		public LanguageContainer(float pX, float pY, float pWidth, float pHeight, VertexBufferObjectManager engineVertexBufferObjectManager) {
			super(pX, pY, pWidth, pHeight, engineVertexBufferObjectManager);
			setColor(0, 0, 0, 0);
		}

		@Override
		public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
			// While animating or once the flags are out, the default Rectangle handling is used,
			// so a tap on the flag page does not start another slide.
			if (!languageContainerClickable || isFlagsShown()) { // To prevent touch flag when flags are shown
				return super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			} else {
				// Only the down event starts the slide, but every event in this state returns true
				// so the rest of the gesture is consumed too.
				if (pSceneTouchEvent.isActionDown()) {
					// Marked shown before the slide starts so the next event of the same gesture
					// takes the branch above.
					flagsShown = true;
					showLanguageFlags();
				}
				return true;
			}
		}

		public boolean isFlagsShown() {
			return flagsShown;
		}

		public void setFlagsShown(boolean flagsShown) {
			this.flagsShown = flagsShown;
		}

	}

	public SettingsMenu(float pX, float pY, VertexBufferObjectManager vertexBufferObjectManager, MainActivity mainActivity, MenuActivity menuActivity, Scene gameScene,
			TextureRegion backgroundTR, TextureRegion wordsProgressBarTR, TextureRegion wordsFillBarTR, TiledTextureRegion wordsToggleTR,
			Map<String, TextureRegion> languagesTR, TextureRegion languageChosenTR, TextureRegion checkboxTR, TiledTextureRegion musicTR, TiledTextureRegion soundTR,
			TiledTextureRegion vibrationTR, TextureRegion privacyPolicyTR, TextureRegion unlockTR, TextureRegion notificationBarTR, TextureRegion notificationBarFillTR) {
		// The create methods run before onLanguageChanged at the end, which sets text on labels
		// they build; languageContainerClickable is still false while createLanguageChooser
		// selects the initial flag.
		super(pX, pY);

		this.mainActivity = mainActivity;
		this.menuActivity = menuActivity;
		this.gameScene = gameScene;

		background = new Sprite(0, 0, backgroundTR, vertexBufferObjectManager);
		attachChild(background);

		title = new AligningLimitedText(335, 42, mainActivity.getFont(), 2.0f, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER, vertexBufferObjectManager);
		title.setMaxSize(250, 40);
		title.setColor(Color.WHITE);
		attachChild(title);

		createWordsLimitSettings(wordsProgressBarTR, wordsFillBarTR, wordsToggleTR, vertexBufferObjectManager);
		createLanguageChooser(languagesTR, languageChosenTR, vertexBufferObjectManager);
		createLabeledOptions(checkboxTR, wordsToggleTR, vertexBufferObjectManager);
		createOptionsButtons(musicTR, soundTR, vibrationTR, privacyPolicyTR, unlockTR, vertexBufferObjectManager);
		createNotificationSettings(notificationBarTR, notificationBarFillTR, checkboxTR, wordsToggleTR, vertexBufferObjectManager);

		// An invisible 75x75 tap area in the top-left corner that hands back navigation to the
		// menu activity.
		back = new ClickableRectangle(0, 0, 75, 75, vertexBufferObjectManager, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle rect, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				SettingsMenu.this.menuActivity.onBackPressed();
			}
		});
		attachChild(back);
		touchAreas.add(back);

		// The old language is passed as null; onLanguageChanged ignores both arguments and reads
		// the current strings.
		onLanguageChanged(null, mainActivity.getCurrentLanguage());
	}

	private void createWordsLimitSettings(TextureRegion wordsProgressBarTR, TextureRegion wordsFillBarTR, TiledTextureRegion wordsToggleTR,
			VertexBufferObjectManager vertexBufferObjectManager) {
		wordsCount = new AligningLimitedText(750, 103, mainActivity.getFont(), 2.0f, "", 5, HorizontalAlign.RIGHT, VerticalAlign.CENTER, vertexBufferObjectManager);
		wordsCount.setMaxHeight(35);
		attachChild(wordsCount);

		wordsLabel = new AligningLimitedText(LABEL_X, 103, mainActivity.getFont(), 0.375f, "", 100, HorizontalAlign.LEFT, VerticalAlign.CENTER, vertexBufferObjectManager);
		attachChild(wordsLabel);

		final ProgressBar wordsBar = new ProgressBar(50, 128, wordsProgressBarTR, wordsFillBarTR, wordsToggleTR, vertexBufferObjectManager);
		wordsBar.setRoundToInt(true);
		wordsIndicator = new ProgressIndicator(wordsBar, mainActivity.getEngine(), gameScene);
		// The bar covers 0..90, the offset above MIN_WORDS_COUNT; onWordsBarChange adds the
		// minimum back.
		wordsIndicator.setMaxProgress(MAX_WORDS_COUNT - MIN_WORDS_COUNT);
		wordsIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {

			@Override
			public void onProgressFilled() {
			}

			@Override
			public void onProgressChanged(float progress) {
				// While the finger is still on the bar only the number is updated; the value is
				// written to the database once the bar is no longer touched.
				onWordsBarChange(progress, !wordsBar.isTouched());
				SettingsMenu.this.mainActivity.setUpdateWords(true);
			}
		});
		// Starts at the stored value as an offset, e.g. 30 words per day gives progress 20.
		wordsIndicator.setProgress(mainActivity.getWordsPerDay() - MIN_WORDS_COUNT);

		attachChild(wordsBar);
		touchAreas.add(wordsBar);
	}

	private void createLanguageChooser(Map<String, TextureRegion> languagesTR, TextureRegion languageChosenTR,
			VertexBufferObjectManager vertexBufferObjectManager) {
		languageContainer = new LanguageContainer(0, 170, 1600, 125, vertexBufferObjectManager);
		touchAreas.add(languageContainer);
		attachChild(languageContainer);

		languageInstruction = new AligningLimitedText(400, languageContainer.getHeight() / 2f, mainActivity.getFont(), 0.375f, "", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vertexBufferObjectManager);
		languageContainer.attachChild(languageInstruction);

		// The first row takes the larger half: 7 flags give rows of 4 and 3, and 1 flag gives rows
		// of 1 and 0.
		int[] languagesPerRow = new int[2];
		languagesPerRow[0] = languagesTR.size() - languagesTR.size() / 2;
		languagesPerRow[1] = languagesTR.size() / 2;

		float spacingBetweenFlags = 0;

		float maxSectionWidth = PausableGameActivity.CAMERA_WIDTH;
		float sectionStartX = PausableGameActivity.CAMERA_WIDTH;
		// Starts one row above zero because the first row switch adds 70, putting row 0 at y 0 and
		// row 1 at y 70.
		float y = -70f;
		float x = 0f;
		int rowIndex = -1;
		int generalFlagIndex = 0;
		int currentRowFlagIndex = 0;
		for (final Map.Entry<String, TextureRegion> entry : languagesTR.entrySet()) {
			// A new row starts on the first flag and whenever the current row has received its
			// share from languagesPerRow.
			if (rowIndex < 0 || languagesPerRow[rowIndex] == currentRowFlagIndex) { 
				currentRowFlagIndex = 0;
				rowIndex++;

				float totalFlagWidth = getLanguageFlagsWidthSum(languagesTR, generalFlagIndex, languagesPerRow[rowIndex]);

				float maxFlagSpacing = 150f;
				// Free width (camera width minus 100 minus the row's flag widths) is split into
				// gaps between flags, capped at 150; with one flag the float division by zero
				// gives infinity and the cap applies.
				spacingBetweenFlags = Math.min(maxFlagSpacing, ((maxSectionWidth - 100f) - totalFlagWidth) / (languagesPerRow[rowIndex] - 1));
				// Centers the row in the camera width with at least 50 on the left, e.g. four
				// 100-wide flags with 150 gaps span 850 and get half of the remaining width on
				// each side.
				float startXOffset = Math.max(50f, (maxSectionWidth - totalFlagWidth - (languagesPerRow[rowIndex] - 1) * spacingBetweenFlags) * 0.5f);
				// Offset by CAMERA_WIDTH so flags lie on the container's second page, off screen
				// until it slides.
				x = sectionStartX + startXOffset;
				y += 70;
			}

			ButtonSprite button = new ButtonSprite(x, y, entry.getValue(), vertexBufferObjectManager, new ButtonSprite.OnClickListener() {

				@Override
				public void onClick(ButtonSprite buttonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
					// Clicks during a slide are ignored so the marker and language cannot change
					// mid-animation.
					if (languageContainerClickable) {
						onLanguageButtonClicked(buttonSprite, true);
					}
				}
			});
			// The language key is stored on the button and read back by onLanguageButtonClicked
			// when saving the choice.
			button.setUserData(entry.getKey());
			languagesButtons.put(entry.getKey(), button);
			languageContainer.attachChild(button);
			touchAreas.add(button);
			// Advances by this flag's own width plus the row's gap, so flags of different widths
			// stay evenly spaced.
			x += button.getWidth() + spacingBetweenFlags;
			currentRowFlagIndex++;
			generalFlagIndex++;
		}
		languageChosenSprite = new Sprite(0, 0, languageChosenTR, vertexBufferObjectManager);
		languageChosenSprite.setVisible(false);

		// If the current language has no flag, the marker stays hidden until one is tapped.
		if (languagesButtons.containsKey(mainActivity.getCurrentLanguage())) {
			onLanguageButtonClicked(languagesButtons.get(mainActivity.getCurrentLanguage()), false);
		}
		// Attached after the buttons so it is drawn on top of the flag it surrounds.
		languageContainer.attachChild(languageChosenSprite);

		// Set only now: the initial selection above calls hideLanguageFlags, and with the flag
		// still false moveLanguageContainer returns before touching the not-yet-created modifier.
		languageContainerClickable = true;

		// Built with 0-to-0 values; moveLanguageContainer resets it with the real start and end
		// before each use, and its listener blocks clicks for the whole slide.
		languageContainerMoveModifier = new MoveXModifier(LANGUAGE_FLAGS_ANIMATION_DURATION, 0, 0, new IEntityModifier.IEntityModifierListener() {

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				languageContainerClickable = false;
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				languageContainerClickable = true;
			}
		});
	}

	/**
	 * Sums widths of languagesInCurrentRow flags starting at generalFlagIndex, in the map's
	 * iteration order, which is the same order the layout loop walks.
	 */
	private float getLanguageFlagsWidthSum(Map<String, TextureRegion> languagesTR, int generalFlagIndex, int languagesInCurrentRow) {
		float result = 0f;
		
		// Copied on each call so flags can be reached by position, e.g. start 4 with count 3 sums
		// flags 4, 5 and 6.
		List<TextureRegion> flags = new ArrayList<TextureRegion>(languagesTR.values());
		for (int i = generalFlagIndex; i < generalFlagIndex + languagesInCurrentRow ; i++) {
			result += flags.get(i).getWidth();
		}
		
		return result;
	}

	private void createLabeledOptions(TextureRegion checkboxTR, TiledTextureRegion wordsToggleTR, VertexBufferObjectManager vertexBufferObjectManager) {
		helpLabel = new AligningLimitedText(50, HELP_CENTER_Y, mainActivity.getFont(), 0.375f, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER, vertexBufferObjectManager);
		helpLabel.setMaxWidth(240);
		attachChild(helpLabel);

		// Centered on HELP_CENTER_Y by subtracting half the checkbox texture height.
		helpCheckbox = new SettingsBarCheckbox(300, HELP_CENTER_Y - checkboxTR.getHeight() / 2f, checkboxTR, wordsToggleTR, vertexBufferObjectManager);
		final ProgressIndicator indicator = new ProgressIndicator(helpCheckbox, mainActivity.getEngine(), gameScene);
		helpCheckbox.setProgressIndicator(indicator);
		indicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {

			@Override
			public void onProgressFilled() {
			}

			@Override
			public void onProgressChanged(float progress) {
				// Persists the checkbox's current state for the current user on every change
				// reported by its indicator.
				mainActivity.getDBHelper().getDBSelect().setHelpEnabled(mainActivity.getCurrentUserID(), helpCheckbox.isChecked());
			}
		});
		helpCheckbox.setChecked(mainActivity.getDBHelper().getDBSelect().isHelpEnabled(mainActivity.getCurrentUserID()));

		attachChild(helpCheckbox);
		touchAreas.add(helpCheckbox);

		autoShareLabel = new AligningLimitedText(420, HELP_CENTER_Y, mainActivity.getFont(), 0.375f, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER, vertexBufferObjectManager);
		autoShareLabel.setMaxWidth(250);
		attachChild(autoShareLabel);

		// Reuses the help checkbox's y so both toggles sit on the same row.
		autoShareCheckbox = new SettingsBarCheckbox(680, helpCheckbox.getY(), checkboxTR, wordsToggleTR, vertexBufferObjectManager);
		final ProgressIndicator autoShareIndicator = new ProgressIndicator(autoShareCheckbox, mainActivity.getEngine(), gameScene);
		autoShareCheckbox.setProgressIndicator(autoShareIndicator);
		autoShareIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {

			@Override
			public void onProgressFilled() {
			}

			@Override
			public void onProgressChanged(float progress) {
				mainActivity.getDBHelper().getDBSelect().setAutoShareEnabled(mainActivity.getCurrentUserID(), autoShareCheckbox.isChecked());
			}
		});
		autoShareCheckbox.setChecked(mainActivity.getDBHelper().getDBSelect().isAutoShareEnabled(mainActivity.getCurrentUserID()));

		attachChild(autoShareCheckbox);
		touchAreas.add(autoShareCheckbox);
	}

	private void createOptionsButtons(TiledTextureRegion musicTR, TiledTextureRegion soundTR, TiledTextureRegion vibrationTR, TextureRegion privacyPolicyTR, TextureRegion unlockTR, VertexBufferObjectManager vertexBufferObjectManager) {
		musicOption = new Checkbox(LABEL_X, OPTION_Y, musicTR, vertexBufferObjectManager, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle rect, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				mainActivity.getDBHelper().getDBSelect().setMusicEnabled(mainActivity.getCurrentUserID(), musicOption.isChecked());
			}
		});
		musicOption.setChecked(mainActivity.getDBHelper().getDBSelect().isMusicEnabled(mainActivity.getCurrentUserID()));
		attachChild(musicOption);
		touchAreas.add(musicOption);

		// Each option is placed right after the previous one plus 25, so the three checkboxes
		// chain left to right from LABEL_X.
		soundOption = new Checkbox(musicOption.getX() + musicOption.getWidth() + OPTIONS_HORIZONTAL_SPACING, OPTION_Y, soundTR, vertexBufferObjectManager, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle rect, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				mainActivity.getDBHelper().getDBSelect().setSoundEnabled(mainActivity.getCurrentUserID(), soundOption.isChecked());
			}
		});
		soundOption.setChecked(mainActivity.getDBHelper().getDBSelect().isSoundEnabled(mainActivity.getCurrentUserID()));
		attachChild(soundOption);
		touchAreas.add(soundOption);

		vibrationOption = new Checkbox(soundOption.getX() + soundOption.getWidth() + OPTIONS_HORIZONTAL_SPACING, OPTION_Y, vibrationTR, vertexBufferObjectManager,
				new ClickableRectangle.OnClickListener() {
					@Override
					public void onClick(ClickableRectangle rect, float pTouchAreaLocalX, float pTouchAreaLocalY) {
						mainActivity.getDBHelper().getDBSelect().setVibrationEnabled(mainActivity.getCurrentUserID(), vibrationOption.isChecked());
					}
				});
		vibrationOption.setChecked(mainActivity.getDBHelper().getDBSelect().isVibrationEnabled(mainActivity.getCurrentUserID()));
		attachChild(vibrationOption);
		touchAreas.add(vibrationOption);

		privacyPolicyOption = new ButtonSprite(340, OPTION_Y, privacyPolicyTR, vertexBufferObjectManager, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite buttonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				mainActivity.showPrivacyPolicyPage();
			}
		});
		attachChild(privacyPolicyOption);
		touchAreas.add(privacyPolicyOption);
		// Child of the button, so its position is local: 120 across and vertically centered on the
		// button, wrapping at word boundaries.
		privacyPolicyText = new AligningLimitedText(120, privacyPolicyOption.getHeight() / 2f, mainActivity.getFont(), 0.35f, "", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vertexBufferObjectManager);
		privacyPolicyText.setAutoWrap(AutoWrap.WORDS);
		privacyPolicyText.setAutoWrapWidth(342.85715f);
		privacyPolicyOption.attachChild(privacyPolicyText);

		unlockOption = new ButtonSprite(570, OPTION_Y, unlockTR, vertexBufferObjectManager, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite buttonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				mainActivity.showUnlockDialog();
			}
		});
		attachChild(unlockOption);
		touchAreas.add(unlockOption);
		// Also a child of its button, centered vertically and limited in size so the label fits
		// the button.
		unlockText = new AligningLimitedText(120, unlockOption.getHeight() / 2f, mainActivity.getFont(), 2.0f, "", 30, HorizontalAlign.CENTER, VerticalAlign.CENTER, vertexBufferObjectManager);
		unlockText.setMaxSize(110, 25);
		unlockOption.attachChild(unlockText);
	}
	
	private void createNotificationSettings(TextureRegion notificationBarTR, TextureRegion notificationBarFillTR, TextureRegion checkboxTR, TiledTextureRegion wordsToggleTR, VertexBufferObjectManager vertexBufferObjectManager) {
		notificationDaysLabel = new AligningLimitedText(290, NOTIFICATION_CENTER_Y, mainActivity.getFont(),	0.375f, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER,	vertexBufferObjectManager);
		notificationDaysLabel.setMaxWidth(150);
		attachChild(notificationDaysLabel);
		
		notificationDaysText = new AligningLimitedText(470, NOTIFICATION_CENTER_Y, mainActivity.getFont(), 2.0f, "", 50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vertexBufferObjectManager);
		notificationDaysText.setMaxSize(35, 35);
		attachChild(notificationDaysText);
		
		final ProgressBar notificationDaysBar = new ProgressBar(520, NOTIFICATION_CENTER_Y - notificationBarTR.getHeight() / 2f, notificationBarTR, notificationBarFillTR, wordsToggleTR, vertexBufferObjectManager);
		notificationDaysBar.setRoundToInt(true);
		notificationDaysIndicator = new ProgressIndicator(notificationDaysBar, mainActivity.getEngine(), gameScene);
		// Maps progress 0..6 to 1..7 days in onNotificationDaysBarChange.
		notificationDaysIndicator.setMaxProgress(6);
		notificationDaysIndicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {

			@Override
			public void onProgressFilled() {
			}

			@Override
			public void onProgressChanged(float progress) {
				onNotificationDaysBarChange(progress, !notificationDaysBar.isTouched());
			}
		});
		// Stored days are turned back into an offset, e.g. 3 days gives progress 2.
		notificationDaysIndicator.setProgress(NotificationHelper.getNotificationDays(mainActivity, mainActivity.getCurrentUserID()) - 1);

		attachChild(notificationDaysBar);
		touchAreas.add(notificationDaysBar);
		
		notificationLabel = new AligningLimitedText(LABEL_X, NOTIFICATION_CENTER_Y, mainActivity.getFont(), 0.375f, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER, vertexBufferObjectManager);
		notificationLabel.setMaxWidth(145);
		attachChild(notificationLabel);
		
		notificationCheckbox = new SettingsBarCheckbox(205, NOTIFICATION_CENTER_Y - checkboxTR.getHeight() / 2f, checkboxTR, wordsToggleTR, vertexBufferObjectManager);
		final ProgressIndicator indicator = new ProgressIndicator(notificationCheckbox, mainActivity.getEngine(), gameScene);
		notificationCheckbox.setProgressIndicator(indicator);
		indicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {

			@Override
			public void onProgressFilled() {
			}

			@Override
			public void onProgressChanged(float progress) {
				onNotificationStateChange(notificationCheckbox.isChecked(), notificationDaysBar);
			}
		});
		notificationCheckbox.setChecked(NotificationHelper.isNotificationEnabled(mainActivity, mainActivity.getCurrentUserID()));
		// Applied once at build time so the days controls start dimmed or enabled to match; this
		// also writes the flag back and schedules or cancels the notification.
		onNotificationStateChange(notificationCheckbox.isChecked(), notificationDaysBar);

		attachChild(notificationCheckbox);
		touchAreas.add(notificationCheckbox);
	}

	private void showLanguageFlags() {
		moveLanguageContainer(true);
	}

	private void hideLanguageFlags() {
		moveLanguageContainer(false);
	}

	private void moveLanguageContainer(boolean show) {
		if (languageContainerClickable) {
			// Slides from wherever the container is now to -CAMERA_WIDTH to show the flags, or
			// back to 0 to hide them.
			languageContainerMoveModifier.reset(LANGUAGE_FLAGS_ANIMATION_DURATION, languageContainer.getX(), show ? -PausableGameActivity.CAMERA_WIDTH : 0f);
			languageContainer.registerEntityModifier(languageContainerMoveModifier);
			// Not reached when a slide is running, so a call during an animation changes neither
			// position nor flagsShown.
			languageContainer.setFlagsShown(show);
		}
	}

	// #################### OTHER PART #################### //

	public void setAutoShareEnabled(boolean enabled) {
		// Lets outside code set auto-share: the database is written first, then the checkbox is
		// brought in line.
		mainActivity.getDBHelper().getDBSelect().setAutoShareEnabled(mainActivity.getCurrentUserID(), enabled);
		autoShareCheckbox.setChecked(enabled);
	}

	public void changeUnlockOptionVisibility(boolean visible) {
		// Guarded so calls before the buttons exist do nothing.
		if (unlockOption != null) {
			unlockOption.setEnabled(visible);
			unlockOption.setVisible(visible);
		}
	}

	// #################### FOR WORDS LIMIT SETTINGS #################### //

	private void onWordsBarChange(float progress, boolean save) {
		// The float progress is truncated, e.g. 25.0 gives 35 words.
		int words = (int) (MIN_WORDS_COUNT + progress);
		wordsCount.setText(words);
		if (save) {
			mainActivity.getDBHelper().getDBSelect().setWordsPerDay(mainActivity.getCurrentUserID(), words);
		}
	}

	// #################### FOR NOTIFICATION SETTINGS #################### //

	private void onNotificationStateChange(boolean enabled, ProgressBar bar) {
		// A disabled notification dims the days label and count to 60% and disables the bar.
		float alpha = enabled ? 1 : 0.6f;
		notificationDaysLabel.setAlpha(alpha);
		notificationDaysText.setAlpha(alpha);
		bar.setEnabled(enabled);
		// Persists the flag, then updateNotification schedules or cancels the notification to
		// match.
		NotificationHelper.setNotificationEnabled(mainActivity, mainActivity.getCurrentUserID(), enabled);
		updateNotification();
	}

	private void onNotificationDaysBarChange(float progress, boolean save) {
		// Progress 0..6 becomes 1..7 days, e.g. 4.0 gives 5 days.
		int days = (int) (1 + progress);
		notificationDaysText.setText(days);
		NotificationHelper.setNotificationDays(mainActivity, mainActivity.getCurrentUserID(), days);
		// Days are stored on every change, but the notification is rescheduled only once the bar
		// is no longer touched.
		if (save) {
			updateNotification();
		}
	}
	
	private void updateNotification() {
		int userID = mainActivity.getCurrentUserID();
		// Reads the enabled flag back from NotificationHelper rather than the checkbox, so it
		// follows the stored value.
		if (NotificationHelper.isNotificationEnabled(mainActivity, userID)) {
			NotificationHelper.scheduleDefaultNotification(mainActivity, userID);
		} else {
			NotificationHelper.disableNotification(mainActivity, userID);
		}
	}

	// #################### FOR LANGUAGES #################### //

	private void onLanguageButtonClicked(ButtonSprite languageSprite, boolean save) {
		languageChosenSprite.setVisible(true);
		// Centers the marker on the flag: a button at x 100 and 80 wide with a 100-wide marker
		// puts it at 100 + 40 - 50 = 90.
		languageChosenSprite.setPosition(languageSprite.getX() + languageSprite.getWidth() / 2 - languageChosenSprite.getWidth() / 2, languageSprite.getY() + languageSprite.getHeight()
				/ 2 - languageChosenSprite.getHeight() / 2);
		// Build-time selection passes false, so showing the stored language does not write it
		// again.
		if (save) {
			String language = (String) languageSprite.getUserData();
			mainActivity.setCurrentLanguage(language);
		}
		// Slides the flags away after a choice; ignored if a slide is still running.
		hideLanguageFlags();
	}

	// #################### BASE METHODS #################### //

	@Override
	public void onOpen(boolean immediate) {
		// The scene graph is changed on the update thread, and the menu activity is told the menu
		// is open only after attaching.
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				gameScene.attachChild(SettingsMenu.this);
				menuActivity.menuOpened(SettingsMenu.this);
			}
		});
	}

	@Override
	public void onClose(boolean immediate) {
		// Removing the modifier means its finish callback never runs, so position and clickable
		// are reset by hand to leave the container on its instruction page.
		languageContainer.unregisterEntityModifier(languageContainerMoveModifier);
		languageContainer.setX(0);
		// Without this, closing mid-slide would leave the container unclickable on the next open.
		languageContainerClickable = true;
		languageContainer.setFlagsShown(false);
		// The menu activity is told at once, while detaching waits for the update thread.
		menuActivity.menuClosed();
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				detachSelf();
			}
		});
	}

	@Override
	public void onReturn(IMenu menu) {

	}

	@Override
	public List<ITouchArea> getMenuTouchAreas() {
		// Returns the live list, including the back area and every flag button.
		return touchAreas;
	}

	@Override
	public MenuActivity.MenuTag getMenuTag() {
		return MenuActivity.MenuTag.SETTINGS;
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
		// Both arguments are ignored; every label is refilled from the current strings, which also
		// lets the constructor use this for first setup.
		title.setText(mainActivity.getString("settings_menu_title"));
		// The instruction is formatted with the current locale and the current language's full
		// name.
		languageInstruction.setText(String.format(mainActivity.getCurrentLocale(), mainActivity.getString("settings_menu_language_instruction"), mainActivity.getCurrentLanguageFullName()));
		wordsLabel.setText(mainActivity.getString("settings_menu_words_label"));
		helpLabel.setText(mainActivity.getString("settings_menu_help_label"));
		autoShareLabel.setText(mainActivity.getString("settings_menu_auto_share_label"));
		unlockText.setText(mainActivity.getString("settings_menu_unlock"));
		privacyPolicyText.setText(mainActivity.getString("settings_privacy_policy"));
		notificationLabel.setText(mainActivity.getString("settings_notification_label"));
		notificationDaysLabel.setText(mainActivity.getString("settings_notification_days_label"));
	}

}
