/*
 * A menu entity that lists the words learned on one day, read from the database, with buttons to
 * jump to the previous or next day that has learning records. The constructor builds a 100-row
 * ScrollableList whose rows share one TextsPool. onOpen blanks the rows, picks the latest learn
 * date before tomorrow and moves the menu by one camera height; open() then loads that day.
 * updateHistory is the central refresh: it fills rows from the day's words, blanks the rest,
 * redraws the title and recomputes previousDate and nextDate, which the day buttons copy into
 * date.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.CalendarHelper;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.CyclicGenericPool;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.PausableGameActivity;
import com.mobile.bizo.fiszki.ScrollableList;
import com.mobile.bizo.fiszki.data.Word;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

/**
 * Menu showing all words learned in particular day, with possibility to move to another day
 */
public class LearnHistoryMenu extends Entity implements IMenu {

	/**
	 * Filled in the constructor (back area, both day buttons, list) and returned by
	 * getMenuTouchAreas.
	 */
	private List<ITouchArea> touchAreas = new ArrayList<ITouchArea>();

	// CONSTS
	private static final Color BACKGROUND_COLOR = new Color(0.172f, 0.625f, 0.164f, 0.0f);
	private static final float LIST_WIDTH = 606;
	private static final float LIST_HEIGHT = 375;

	// REGIONS AND SPRITES
	private Rectangle background;
	private ClickableRectangle back;
	private Sprite backSprite;

	private AligningLimitedText title;

	private Sprite bookSprite;
	private ButtonSprite previousDayButton;
	private ButtonSprite nextDayButton;

	private ScrollableList list;

	/**
	 * Y at construction; the menu is open at defaultY + CAMERA_HEIGHT and closed at defaultY.
	 */
	private float defaultY;

	private MenuActivity menuActivity;
	private MainActivity mainActivity;

	/**
	 * The day on display. previousDate and nextDate are its neighbouring learn days, computed by
	 * updateDaysButtons and null when none exists.
	 */
	private Calendar date;
	private Calendar previousDate;
	private Calendar nextDate;

	/**
	 * A fixed set of 100 rows created once; updateHistory reuses them for every day, so at most
	 * 100 words show.
	 */
	private List<LearnHistoryListItem> items;
	private TextsPool textsPool;

	private Scene gameScene;

	public LearnHistoryMenu(float x, float y, VertexBufferObjectManager vbom, MainActivity mainActivity, MenuActivity menuActivity, Scene gameScene, TextureRegion book,
			TextureRegion leftLine, TextureRegion rightLine, TiledTextureRegion previousButton, TiledTextureRegion nextButton, TextureRegion backButton) {
		super(x, y);
		this.defaultY = y;

		this.mainActivity = mainActivity;
		this.menuActivity = menuActivity;
		this.gameScene = gameScene;

		// background
		background = new Rectangle(0, 0, 800, 960, vbom);
		background.setColor(BACKGROUND_COLOR);
		attachChild(background);

		// back button
		back = new ClickableRectangle(0, 0, 75, 75, vbom, new ClickableRectangle.OnClickListener() {

			@Override
			public void onClick(ClickableRectangle rect, float touchX, float touchY) {
				LearnHistoryMenu.this.menuActivity.onBackPressed();
			}
		});
		attachChild(back);
		touchAreas.add(back);

		backSprite = new Sprite(0, 0, backButton, vbom);
		attachChild(backSprite);

		// title
		title = new AligningLimitedText(400, 60f * 0.44f, mainActivity.getFont(), 2.0f, "", 70, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		title.setMaxSize(640, 80 * 0.42f);
		attachChild(title);

		// list background sprites
		bookSprite = new Sprite(45, 35, book, vbom);
		attachChild(bookSprite);

		// buttons changing day
		previousDayButton = new ButtonSprite(bookSprite.getX() + 1, bookSprite.getY() + 347, previousButton, vbom, new ButtonSprite.OnClickListener() {
			
			@Override
			public void onClick(ButtonSprite buttonSprite, float touchX, float touchY) {
				// previousDate is null when no earlier learn day exists; the button is also
				// disabled and hidden then.
				if(previousDate != null) {
					date = previousDate;
					updateHistory();
				}
			}
		});
		attachChild(previousDayButton);
		touchAreas.add(previousDayButton);
		// Right-aligned to the book: book right edge minus the button width plus 6, at the same y
		// as the previous-day button.
		nextDayButton = new ButtonSprite(bookSprite.getX() + bookSprite.getWidth() - nextButton.getWidth(0) + 6, previousDayButton.getY(), nextButton, vbom, new ButtonSprite.OnClickListener() {
			@Override
			public void onClick(ButtonSprite buttonSprite, float touchX, float touchY) {
				if(nextDate != null) {
					date = nextDate;
					updateHistory();
				}
			}
		});
		attachChild(nextDayButton);
		touchAreas.add(nextDayButton);

		// init list
		list = new ScrollableList(bookSprite.getX() + 54, bookSprite.getY() + 40, LIST_WIDTH, LIST_HEIGHT, vbom, 1f / this.mainActivity.getWidthRatio(), 1f / this.mainActivity.getHeightRatio(), null);
		touchAreas.add(list);
		attachChild(list);
		textsPool = new TextsPool();
		items = new ArrayList<LearnHistoryListItem>();
		// Every row is added to the list up front; rows not needed for a day are only blanked or
		// hidden.
		for(int i = 0; i < 100; i++) {
			LearnHistoryListItem item = new LearnHistoryListItem(leftLine, rightLine, vbom, mainActivity.getFont(), textsPool, this.mainActivity);
			items.add(item);
			list.addElement(item);
		}
	}

	@Override
	public void onOpen(boolean immediate) {
		// Blanks rows first so words from the last opening don't show during the slide.
		clearHistory();
		// May be null when no learn date is recorded; open() then falls back to today.
		date = getLatestLearnDate();

		// The title and day buttons stay hidden until open() has loaded the day.
		title.setVisible(false);
		setButtonEnabled(previousDayButton, false);
		setButtonEnabled(nextDayButton, false);


		if (immediate) {
			setY(defaultY + PausableGameActivity.CAMERA_HEIGHT);
			background.setAlpha(0.5f);
			open();
		} else {
			// Slides from the current Y to the open position; open() runs only when the move
			// finishes, so the database is read after the animation.
			registerEntityModifier(new MoveYModifier(MenuActivity.SLIDE_ANIMATION_DURATION, getY(), defaultY + PausableGameActivity.CAMERA_HEIGHT, new IEntityModifier.IEntityModifierListener() {

				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					open();
				}
			}));

			// Fades from the current alpha to 0.5 over 0.5 seconds.
			background.registerEntityModifier(new AlphaModifier(0.5f, background.getAlpha(), 0.5f));
		}
	}

	private Calendar getLatestLearnDate() {
		Calendar nextDate = CalendarHelper.getCurrentDate();
		// Queries with tomorrow's date so that today's learning counts as the latest day.
		nextDate.add(Calendar.DATE, 1);
		
		// get latest learn date before tomorrow
		return dateFromString(mainActivity.getDBHelper().getDBSelect().getPreviousLearnDate(CalendarHelper.dateAsString(nextDate)));
	}
	
	private void clearHistory() {
		for(LearnHistoryListItem item : items) {
			item.setWord("", "");
		}
	}

	private void open() {
		// Falls back to today so updateHistory and updateTitle always have a date.
		if(date == null) date = CalendarHelper.getCurrentDate();

		updateHistory();

		title.setVisible(true);

		menuActivity.menuOpened(this);
	}
	
	private void updateHistory() {
		// get words from particular day
		List<Word> words = mainActivity.getDBHelper().getDBSelect().getLearntWordsFromDay(CalendarHelper.dateAsString(date));

		// fill list
		for (int i = 0; i < words.size() && i < items.size(); i++) {
			items.get(i).setWord(words.get(i).getWord(), words.get(i).getLocalizedWord(mainActivity.getCurrentLanguage()));
			items.get(i).setHidden(false);
		}
		
		// clear list
		for (int i = words.size(); i < items.size(); i++) {
			items.get(i).setWord("", "");
			items.get(i).setHidden(i >= 9); // show first 9 items
		}

		// Called once, after every row's word and hidden state is set.
		list.notifyElementsStateChanged();

		updateTitle();
		updateDaysButtons();
	}
	
	private void updateTitle() {
		if(date != null) {
			// Day.month.four-digit-year pattern under the current locale, appended to the
			// localized title string.
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", mainActivity.getCurrentLocale());
			title.setText(mainActivity.getString("learned_words_menu_title") + " " + format.format(date.getTime()));
		}
	}
	
	private void updateDaysButtons() {
		// Either neighbour is null at an end of the history, which also hides its button.
		previousDate = dateFromString(mainActivity.getDBHelper().getDBSelect().getPreviousLearnDate(CalendarHelper.dateAsString(date)));
		setButtonEnabled(previousDayButton, previousDate != null);
		
		nextDate = dateFromString(mainActivity.getDBHelper().getDBSelect().getNextLearnDate(CalendarHelper.dateAsString(date)));
		setButtonEnabled(nextDayButton, nextDate != null);
	}
	
	/**
	 * Disabled buttons are hidden as well, not just made inert.
	 */
	private void setButtonEnabled(ButtonSprite button, boolean enabled) {
		button.setEnabled(enabled);
		button.setVisible(enabled);
	}
	
	private Calendar dateFromString(String date) {
		// Passes null through, so a missing learn date becomes a null Calendar.
		return date != null ?  CalendarHelper.dateFromString(date) : null;
	}

	@Override
	public void onClose(boolean immediate) {
		// Cancels any running slide or fade first, so the open slide's finish callback cannot call
		// open() after the menu has closed.
		clearEntityModifiers();
		background.clearEntityModifiers();

		if (immediate) {
			background.setAlpha(0f);
			setY(defaultY);
		} else {
			registerEntityModifier(new MoveYModifier(MenuActivity.SLIDE_ANIMATION_DURATION, getY(), defaultY));
			background.registerEntityModifier(new AlphaModifier(0.5f, background.getAlpha(), 0));
		}

		menuActivity.menuClosed();
	}

	@Override
	public List<ITouchArea> getMenuTouchAreas() {
		return touchAreas;
	}

	@Override
	public MenuActivity.MenuTag getMenuTag() {
		return MenuActivity.MenuTag.LEARN_HISTORY;
	}

	@Override
	public void onLanguageChanged(String oldLanguageCode, String languageCode) {
		// Re-reads the localized title string and the locale-dependent date format.
		updateTitle();
	}
	
	public LearnHistorySave save() {
		LearnHistorySave save = new LearnHistorySave();
		save.date = date;
		return save;
	}

	/**
	 * A null saved date leaves the rows unchanged.
	 */
	public void load(LearnHistorySave save) {
		this.date = save.date;
		if(this.date != null) updateHistory();
	}

	@Override
	public void onReturn(IMenu source) {
		
		
	}

	/**
	 * Shared by all rows. Each visible row holds two texts and returns them when it stops being
	 * visible, so only visible rows keep text entities.
	 */
	class TextsPool extends CyclicGenericPool<AligningLimitedText> {

		@Override
		protected AligningLimitedText onAllocatePoolItem() {
			// Created at the origin; the row sets position, size, colour and text each time it
			// obtains one.
			AligningLimitedText text = new AligningLimitedText(0, 0, mainActivity.getFont(), 2.0f, "", 75, HorizontalAlign.CENTER, VerticalAlign.CENTER, mainActivity.getVertexBufferObjectManager());
			return text;
		}

		@Override
		protected void onHandleRecycleItem(AligningLimitedText text) {
			super.onHandleRecycleItem(text);
		}

		@Override
		protected void onHandleObtainItem(AligningLimitedText text) {
			super.onHandleObtainItem(text);
		}

	}
	
	/**
	 * Only the date is kept; the rows are rebuilt from the database on load.
	 */
	public static class LearnHistorySave implements Serializable {

		private Calendar date;
	}
}
