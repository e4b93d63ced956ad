/*
 * Statistics screen: a calendar on the left, and on the right the overall totals, the counts for
 * the selected day and a chart of one month. Choosing a month, at start-up, with the arrow buttons
 * or when the menu opens, reloads that month's counts from the database into data and redraws the
 * chart and the calendar marks. Choosing a day only reads data, so a month must be loaded before
 * one of its days is selected. Opening refreshes everything and attaches the menu to the game
 * scene on the update thread, closing detaches it there, and labels are re-read from localized
 * strings whenever the language changes.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.CalendarHelper;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

/**
 * Informational menu showing the player's learning progress and statistics
 */
public class InfoMenu extends Entity implements IMenu {

	/** Container for the learning data of a single day */
	private static class LearnEntry {
		final int day, month, year;
		/**
		 * wordsRevised holds the repetitions count read from the history query.
		 */
		final int wordsLearned, wordsRevised;

		public LearnEntry(int day, int month, int year, int wordsLearned, int wordsRevised) {
			this.day = day;
			this.month = month;
			this.year = year;
			this.wordsLearned = wordsLearned;
			this.wordsRevised = wordsRevised;
		}
	}

	/** All necessary components */
	private Sprite background;
	private ClickableRectangle back;
	private AligningLimitedText title;
	private CalendarEntity calendar;
	private InfoEntry allWordsLearned, allPointsScored, wordsRevised, wordsLearned;
	private Chart learningChart;
	private ClickableRectangle calendarNextMonth, calendarPreviousMonth;
	/**
	 * Calendar cells first, then the back button and the two month buttons; handed to the activity
	 * through getMenuTouchAreas.
	 */
	private List<ITouchArea> touchAreas = new ArrayList<ITouchArea>();

	private MainActivity mainActivity;
	private MenuActivity menuActivity;
	private Scene gameScene;

	/** Layout constants of the UI elements */
	private static final float CALENDAR_HEIGHT = 374f;
	private static final float CALENDAR_WIDTH = 368f;
	private static final float EMPHASIZED_ENTRY_HEIGHT = 35f;
	private static final float ENTRY_HEIGHT = 30f;
	private static final float ENTRY_VERTICAL_SPACING = 10f;
	private static final float ENTRY_WIDTH = 330f;
	private static final float ENTRY_X = 425f;
	private static final float CHART_DATA_LINE_WIDTH = 4.0f;
	private static final float CHART_BORDER_LINE_WIDTH = 2.0f;
	private static final float CHART_GRID_LINE_WIDTH = 1.0f;

	/** The color for particular data fields */
	private static final Color INFO_COLOR = new Color(0.16f, 0.718f, 0.914f, 1f);

	/** Maps year to Maps of months which contain Maps of days which contain LearnEntry objects. */
	private Map<Integer, Map<Integer, Map<Integer, LearnEntry>>> data =
			new HashMap<Integer, Map<Integer, Map<Integer, LearnEntry>>>();

	/**
	 * Constructor, creates the entire menu itself
	 */
	public InfoMenu(float x, float y, VertexBufferObjectManager vbom, MainActivity mainActivity, MenuActivity menuActivity,
			Scene gameScene, TextureRegion backgroundTextureRegion, TextureRegion calendarCellMarkedTextureRegion, TextureRegion calendarCellSelectedTextureRegion,
			TextureRegion chartPointTextureRegion) {
		// Uses the no-argument Entity constructor and places the menu afterwards.
		setPosition(x, y);
		this.mainActivity = mainActivity;
		this.menuActivity = menuActivity;
		this.gameScene = gameScene;

		// Background
		background = new Sprite(0, 0, backgroundTextureRegion, vbom);
		attachChild(background);

		// Title
		title = new AligningLimitedText(330f, 42f, mainActivity.getFont(), 2.0f, "", 50, HorizontalAlign.LEFT,
				VerticalAlign.CENTER, vbom);
		title.setMaxSize(250, 40);
		title.setColor(Color.WHITE);
		attachChild(title);

		// Calendar
		float calendarX = 26f, calendarY = 82f;
		calendar = new CalendarEntity(calendarX, calendarY, CALENDAR_WIDTH, CALENDAR_HEIGHT, mainActivity.getFont(),
				40f, vbom, calendarCellMarkedTextureRegion, calendarCellSelectedTextureRegion, mainActivity.getCurrentLocale());
		attachChild(calendar);
		touchAreas.addAll(calendar.getCellsTouchAreas());

		// Back button
		back = new ClickableRectangle(0, 0, 75, 75, vbom, new ClickableRectangle.OnClickListener() {

			@Override
			public void onClick(ClickableRectangle clicked, float touchX, float touchY) {
				InfoMenu.this.menuActivity.onBackPressed();
			}
		});

		attachChild(back);
		touchAreas.add(back);

		// Left and right move buttons for calendar, sized relative to the calendar
		calendarPreviousMonth = new ClickableRectangle(calendar.getX(), calendar.getY(), 0.16f * CALENDAR_WIDTH,
				0.18f * CALENDAR_HEIGHT, vbom, new ClickableRectangle.OnClickListener() {

					@Override
					public void onClick(ClickableRectangle clicked, float touchX, float touchY) {
						// The month's data is reloaded before day 1 is selected, so the map holds
						// the month now on screen.
						calendar.setPreviousMonth();
						onMonthSelect(calendar.getCurrentMonth(), calendar.getCurrentYear());
						calendar.selectDay(1);
					}
				});

		attachChild(calendarPreviousMonth);
		touchAreas.add(calendarPreviousMonth);

		// Mirrors the previous-month button at the calendar's right edge: each is 0.16 * 368 =
		// 58.88 wide and 0.18 * 374 = 67.32 tall, so x = 26 + 368 - 58.88 = 335.12.
		calendarNextMonth = new ClickableRectangle(calendar.getX() + CALENDAR_WIDTH - calendarPreviousMonth.getWidth(),
				calendarPreviousMonth.getY(), calendarPreviousMonth.getWidth(), calendarPreviousMonth.getHeight(), vbom,
				new ClickableRectangle.OnClickListener() {

					@Override
					public void onClick(ClickableRectangle clicked, float touchX, float touchY) {
						calendar.setNextMonth();
						onMonthSelect(calendar.getCurrentMonth(), calendar.getCurrentYear());
						calendar.selectDay(1);
					}
				});

		attachChild(calendarNextMonth);
		touchAreas.add(calendarNextMonth);

		// Information (statistical) entries

		allWordsLearned = new InfoEntry(ENTRY_X, 94f, ENTRY_WIDTH, EMPHASIZED_ENTRY_HEIGHT,
				mainActivity.getFont(), INFO_COLOR, vbom);
		attachChild(allWordsLearned);

		// Entries stack downward, each below the previous one plus a 10 gap: y = 94, then 139 and
		// 184 for the two 35-high entries, and 224 for the last 30-high one.
		allPointsScored = new InfoEntry(ENTRY_X, allWordsLearned.getY() + EMPHASIZED_ENTRY_HEIGHT + ENTRY_VERTICAL_SPACING,
				ENTRY_WIDTH, EMPHASIZED_ENTRY_HEIGHT, mainActivity.getFont(), INFO_COLOR, vbom);
		attachChild(allPointsScored);

		wordsLearned = new InfoEntry(ENTRY_X, allPointsScored.getY() + EMPHASIZED_ENTRY_HEIGHT + ENTRY_VERTICAL_SPACING,
				ENTRY_WIDTH, ENTRY_HEIGHT, mainActivity.getFont(), INFO_COLOR, vbom);
		attachChild(wordsLearned);

		wordsRevised = new InfoEntry(ENTRY_X, wordsLearned.getY() + ENTRY_HEIGHT + ENTRY_VERTICAL_SPACING, ENTRY_WIDTH,
				ENTRY_HEIGHT, mainActivity.getFont(), INFO_COLOR, vbom);
		attachChild(wordsRevised);

		// Chart of words learned and revised per day

		learningChart = new Chart(ENTRY_X, 292f,
				ENTRY_WIDTH, 150f,
				INFO_COLOR, chartPointTextureRegion, getChartLineWidthScaled(CHART_BORDER_LINE_WIDTH),
				getChartLineWidthScaled(CHART_GRID_LINE_WIDTH), getChartLineWidthScaled(CHART_DATA_LINE_WIDTH),
				mainActivity.getFont(), vbom);
		learningChart.setGridSize(9, 5);
		attachChild(learningChart);

		// Calendar listener
		calendar.setOnDaySelectedListener(new CalendarEntity.IOnDaySelectedListener() {

			@Override
			public void onSelect(int day, int month, int year) {
				onDaySelect(day, month, year);
			}
		});

		// Process initial information
		onMonthSelect(calendar.getCurrentMonth(), calendar.getCurrentYear());
		// Selected only after the current month has been loaded, so the day can find its counts.
		calendar.selectDay(calendar.getCurrentDay());

		// A null old language is fine because onLanguageChanged ignores it; this call sets every
		// label for the first time.
		onLanguageChanged(null, mainActivity.getCurrentLanguage());
	}

	/** Loads the learning data of the given day range of one month into the map */
	private void updateData(int day1, int day2, int month, int year) {
		String date1 = CalendarHelper.dateAsString(day1, month, year);
		String date2 = CalendarHelper.dateAsString(day2, month, year);

		Map<String, Integer> rRepetitions =
				mainActivity.getDBHelper().getDBSelect().getRepetitionsMadeBetweenDatesFromHistory(date1, date2);
		Map<String, Integer> rWords = mainActivity.getDBHelper().getDBSelect().getLearntWordsBetweenDates(date1, date2);

		// Clearing first means the map holds only the one month requested, so any other month
		// looks empty until it is loaded again.
		data.clear();
		data.put(year, new HashMap<Integer, Map<Integer, LearnEntry>>());
		data.get(year).put(month, new HashMap<Integer, LearnEntry>());

		// The union of both key sets gives an entry to a day that has only learnt words or only
		// repetitions; the side with no value gets 0.
		Set<String> dates = new HashSet<String>();
		dates.addAll(rRepetitions.keySet());
		dates.addAll(rWords.keySet());

		for (String date : dates) {
			// Only the day comes from the parsed date; month and year are the arguments, so the
			// query range has to stay inside that month.
			int day = CalendarHelper.dateFromString(date).get(Calendar.DAY_OF_MONTH);
			Integer wordsLearnedForDate = rWords.get(date), repetitionsMadeForDate = rRepetitions.get(date);

			LearnEntry e =
					new LearnEntry(day, month, year, (wordsLearnedForDate != null) ? wordsLearnedForDate.intValue() : 0,
							(repetitionsMadeForDate != null) ? repetitionsMadeForDate.intValue() : 0);

			data.get(year).get(month).put(day, e);
		}
	}

	/**
	 * Returns the max combined number of learned and revised words on a single day of the month,
	 * used for the upper range of the chart's Y-axis.
	 */

	private int getMaxWordsLearnedAndRevisedInMonth(int month, int year) {
		// Stays 0 when the month has no data, so the chart range in onMonthSelect becomes 0..50.
		int max = 0;
		if (data.get(year) != null && data.get(year).get(month) != null) {

			for (LearnEntry e : data.get(year).get(month).values()) {
				max = Math.max(max, e.wordsLearned + e.wordsRevised);
			}
		}

		return max;
	}

	/** The reaction for whenever a month has been selected */
	private void onMonthSelect(int month, int year) {
		// The day count comes from the calendar's current month, so month and year must match what
		// the calendar is showing, as every caller here ensures.
		updateData(1, calendar.getDaysInCurrentMonth(), month, year);
		learningChart.clearData();
		// Leave headroom of 50 above the highest value
		learningChart.setRange(1, calendar.getDaysInCurrentMonth(), 0, getMaxWordsLearnedAndRevisedInMonth(month, year) + 50);
		List<Integer> markedDays = new ArrayList<Integer>();

		if (data.get(year) != null && data.get(year).get(month) != null) {
			for (LearnEntry e : data.get(year).get(month).values()) {
				markedDays.add(e.day);
				// Each plotted point is the day's learnt plus revised words, matching the maximum
				// used for the range.
				learningChart.updatePoint(e.day, e.wordsLearned + e.wordsRevised);
			}
		}

		calendar.markDays(markedDays);
	}

	/** The reaction for whenever a particular day in the month has been selected by the user */
	private void onDaySelect(int day, int month, int year) {
		int words = 0, revised = 0;

		// A day with no entry shows 0 and 0, and its chart point is still selected.
		if (!(data.get(year) == null) && (data.get(year).get(month) != null) && (data.get(year).get(month).get(day) != null)) {
			words = data.get(year).get(month).get(day).wordsLearned;
			revised = data.get(year).get(month).get(day).wordsRevised;
		}

		wordsLearned.setValueText("" + words);
		wordsRevised.setValueText("" + revised);
		learningChart.selectPoint(day);

	}

	/** Refreshes the map data and all entries */
	private void update() {
		// Reloads the month from the database and reshows the current day, so counts changed since
		// the last open appear; the totals come straight from the activity.
		onMonthSelect(calendar.getCurrentMonth(), calendar.getCurrentYear());
		onDaySelect(calendar.getCurrentDay(), calendar.getCurrentMonth(), calendar.getCurrentYear());
		allWordsLearned.setValueText("" + mainActivity.getAllLearntWordsCount());
		allPointsScored.setValueText("" + mainActivity.getPointsScoredByCurrentUser());
	}

	/** Scales a chart line width by the activity's width ratio */
	private float getChartLineWidthScaled(float widthAsInUnscaledGraphics) {
		// Divides by the activity's width ratio, so with a ratio of 2 the 4.0 data line becomes
		// 2.0.
		return widthAsInUnscaledGraphics / mainActivity.getWidthRatio();
	}

	@Override
	public void onOpen(boolean instant) {
		// Scene changes run on the engine's update thread. Data is refreshed before the menu is
		// attached, so it never appears with old values, and the instant flag has no effect here.
		mainActivity.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				InfoMenu.this.update();
				InfoMenu.this.gameScene.attachChild(InfoMenu.this);
				InfoMenu.this.menuActivity.menuOpened(InfoMenu.this);
			}
		});
	}

	@Override
	public void onClose(boolean instant) {
		mainActivity.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				// Detached before menuClosed, so the activity is notified only once the menu is
				// off the scene.
				InfoMenu.this.detachSelf();
				InfoMenu.this.menuActivity.menuClosed();
			}
		});
	}

	@Override
	public void onReturn(IMenu other) {

	}

	@Override
	public List<ITouchArea> getMenuTouchAreas() {
		return touchAreas;
	}

	@Override
	public MenuActivity.MenuTag getMenuTag() {
		return MenuActivity.MenuTag.INFO;
	}

	@Override
	public void onLanguageChanged(String oldLang, String newLang) {
		title.setText(mainActivity.getString("info_menu_title"));
		allWordsLearned.setLabelText(mainActivity.getString("info_menu_words_learned_total"));
		allPointsScored.setLabelText(mainActivity.getString("info_menu_points_total"));
		wordsLearned.setLabelText(mainActivity.getString("info_menu_words_learned"));
		wordsRevised.setLabelText(mainActivity.getString("info_menu_words_revised"));
		learningChart.setTitle(mainActivity.getString("info_menu_chart_title"));
		// Passes the new locale to the calendar, along with the labels above.
		calendar.setCurrentLocale(mainActivity.getCurrentLocale());
	}

}
