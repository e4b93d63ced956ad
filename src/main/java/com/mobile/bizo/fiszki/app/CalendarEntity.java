/*
 * Draws a month calendar: month and year headings, seven weekday labels starting from Monday, and
 * a 6×7 grid of day cells whose positions are fractions of the entity's width and height.
 * `calendar` holds the shown month and the selected day. `setMonth` numbers the cells from the
 * weekday of the 1st (Monday = column 0) and hides the rest. Both cell clicks and `selectDay` go
 * through `selectCell`, which restores the previous cell, moves `calendar` to the chosen day and
 * notifies the listener. `markDays` highlights days of the shown month by their cell index.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ClickableRectangle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class CalendarEntity extends Entity {
	// column width, also used as the left margin
	private static final float COLUMN_WIDTH_PART = 0.075f;
	// spacing between columns
	private static final float COLUMN_SPACING_PART = 0.053f;

	/**
	 * Row height doubles as the maximum text height for the year, the weekday labels and the
	 * cells. Equal height and spacing make the row pitch exactly twice this.
	 */
	private static final float ROW_HEIGHT_PART = 0.055f;
	private static final float ROW_SPACING_PART = 0.055f;

	/**
	 * 42 cells fit every month: a 31-day month whose 1st is a Sunday starts at cell 6 and ends at
	 * cell 36.
	 */
	private static final int COLUMNS_COUNT = 7;
	private static final int ROWS_COUNT = 6;

	private float width;
	private float height;

	private Locale currentLocale;

	private AligningLimitedText monthText;
	private AligningLimitedText yearText;

	/**
	 * Seven labels, one per grid column.
	 */
	private AligningLimitedText[] dayOfTheWeekLabels = new AligningLimitedText[7];

	private CalendarCell[] cells = new CalendarCell[COLUMNS_COUNT * ROWS_COUNT];
	private List<ITouchArea> cellsTouchAreas = new ArrayList<ITouchArea>();

	private Calendar calendar;
	/**
	 * Holds cell indices, not day numbers.
	 */
	private Set<Integer> markedCellsNumber = new HashSet<Integer>();
	/**
	 * −1 means no cell is selected; `isCellNumberCorrect` rejects it.
	 */
	private int selectedCellNumber = -1;

	private IOnDaySelectedListener selectListener;

	public CalendarEntity(float x, float y, float width, float height, Font font, float textYproc, VertexBufferObjectManager vboManager, TextureRegion backgroundTextureRegion, TextureRegion backgroundHighlightTextureRegion,
			Locale locale) {
		super(x, y);
		this.width = width;
		this.height = height;
		this.currentLocale = locale;

		float centerX = width / 2;

		monthText = new AligningLimitedText(centerX, height * 0.07f, font, 2, "", 25, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		monthText.setMaxHeight(height * 0.085f);
		attachChild(monthText);

		yearText = new AligningLimitedText(centerX, height * 0.14f, font, 2, "", 5, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
		float textHeight = height * ROW_HEIGHT_PART;
		yearText.setMaxHeight(textHeight);
		attachChild(yearText);

		for (int i = 0; i < dayOfTheWeekLabels.length; i++) {
			dayOfTheWeekLabels[i] = new AligningLimitedText(getColumnCenterX(i), height * 0.26f, font, 2, "", 10, HorizontalAlign.CENTER, VerticalAlign.CENTER, vboManager);
			dayOfTheWeekLabels[i].setMaxHeight(textHeight);
			dayOfTheWeekLabels[i].setColor(Color.RED);
			attachChild(dayOfTheWeekLabels[i]);
		}
		updateDayOfWeekTexts();

		for (int i = 0; i < cells.length; i++) {
			float cellWidth = width * COLUMN_WIDTH_PART;
			// The hit area spans the cell plus the gap to its neighbour, minus one pixel. The
			// column pitch is width×(0.075+0.053) and the row pitch is 2×textHeight, so adjacent
			// areas nearly touch without overlapping.
			cells[i] = new CalendarCell(getColumnCenterX(i % COLUMNS_COUNT), getRowCenterY(i / COLUMNS_COUNT), cellWidth, textHeight, cellWidth + width * COLUMN_SPACING_PART - 1, textHeight + textHeight - 1, font,
					vboManager, backgroundTextureRegion, backgroundHighlightTextureRegion);
			// This number is provisional; `setCurrentDate` below renumbers or hides every cell.
			cells[i].setDayNumber(i);
			cells[i].setOnClickListener(new ClickableRectangle.OnClickListener() {
				@Override
				public void onClick(ClickableRectangle clickedRectangle, float touchX, float touchY) {
					// Finds the index of the clicked cell; clicks on inactive cells are ignored.
					for (int i = 0; i < cells.length; i++) {
						if (clickedRectangle == cells[i].getClickArea()) {
							if (cells[i].isActive()) {
								selectCell(i);
							}
							break;
						}
					}
				}
			});
			cellsTouchAreas.add(cells[i].getClickArea());
			attachChild(cells[i]);
		}

		// Shows the month containing the current system date.
		setCurrentDate();
	}

	public Locale getCurrentLocale() {
		return currentLocale;
	}

	public void setCurrentLocale(Locale currentLocale) {
		this.currentLocale = currentLocale;
		updateMonthText();
		updateDayOfWeekTexts();
	}

	public int getCurrentDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public int getCurrentMonth() {
		return calendar.get(Calendar.MONTH);
	}

	public int getCurrentYear() {
		return calendar.get(Calendar.YEAR);
	}

	public void setOnDaySelectedListener(IOnDaySelectedListener listener) {
		selectListener = listener;
	}

	private float getColumnCenterX(int index) {
		// Example: column 0 gives width×(0.075+0.0375) = 0.1125·width; column 6 gives
		// width×(0.075+6·0.128+0.0375) = 0.8805·width.
		return width * (COLUMN_WIDTH_PART + index * (COLUMN_WIDTH_PART + COLUMN_SPACING_PART) + COLUMN_WIDTH_PART * 0.5f);
	}

	private float getRowCenterY(int index) {
		// Example: row 0 is centred at 0.3825·height and row 5 at (0.355+5·0.11+0.0275) =
		// 0.9325·height.
		return height * (0.355f + index * (ROW_HEIGHT_PART + ROW_SPACING_PART) + ROW_HEIGHT_PART * 0.5f);
	}

	public void setCurrentDate() {
		calendar = Calendar.getInstance();
		setMonth();
	}

	public void setPreviousMonth() {
		// `Calendar.add` clamps the day when the target month is shorter, e.g. 31 March minus one
		// month gives the last day of February.
		calendar.add(Calendar.MONTH, -1);
		setMonth();
	}

	public void setNextMonth() {
		calendar.add(Calendar.MONTH, 1);
		setMonth();
	}

	public int getDaysInCurrentMonth() {
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private void setMonth() {
		// Clears the old selection before renumbering. The −1 is out of range, so no listener call
		// happens.
		selectCell(-1);
		updateMonthText();
		yearText.setText(getCurrentYear());

		// Example: a 30-day month starting on a Wednesday gives start 2 and end 31, so cells 0–1
		// and 32–41 are hidden.
		int startCellNumber = getFirstDayCellNumber();
		int endCellNumber = startCellNumber + getDaysInCurrentMonth() - 1;

		for (int i = 0; i < startCellNumber; i++) {
			cells[i].hide();
		}

		for (int i = startCellNumber; i <= endCellNumber; i++) {
			cells[i].setDayNumber(i - startCellNumber + 1);
		}

		for (int i = endCellNumber + 1; i < cells.length; i++) {
			cells[i].hide();
		}
	}

	private void updateMonthText() {
		// "LLLL" is the stand-alone full month name, upper-cased using the same locale's rules.
		SimpleDateFormat monthFormatter = new SimpleDateFormat("LLLL", currentLocale);
		monthText.setText(monthFormatter.format(calendar.getTime()).toUpperCase(currentLocale));
	}

	private void updateDayOfWeekTexts() {
		Calendar dayOfWeekCalendar = Calendar.getInstance();
		// Moves to the Monday of the current week, then steps one day at a time so the labels run
		// Monday to Sunday, matching the grid columns.
		dayOfWeekCalendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		for (int i = 0; i < dayOfTheWeekLabels.length; i++) {
			dayOfTheWeekLabels[i].setText(new SimpleDateFormat("EEE", currentLocale).format(dayOfWeekCalendar.getTime()));
			dayOfWeekCalendar.add(Calendar.DAY_OF_YEAR, 1);
		}
	}

	private int getFirstDayCellNumber() {
		int currentDay = getCurrentDay();
		// Temporarily moves to the 1st to read its weekday, then restores the day, so `calendar`'s
		// selected day is unchanged.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// `DAY_OF_WEEK` runs Sunday = 1 to Saturday = 7; this maps Monday to 0 and Sunday to
		// (1−2+7)%7 = 6.
		int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7;
		calendar.set(Calendar.DAY_OF_MONTH, currentDay);
		return dayOfWeek;
	}

	private boolean isCellNumberCorrect(int cellNumber) {
		return cellNumber >= 0 && cellNumber < cells.length;
	}

	public void selectDay(int day) {
		// Example: if the 1st falls in cell 2, day 10 maps to cell 11.
		int cellNumber = getFirstDayCellNumber() + day - 1;
		selectCell(cellNumber);
	}

	private void selectCell(int cellNumber) {
		if (isCellNumberCorrect(selectedCellNumber)) {
			// The previously selected cell returns to MARKED if it was in the marked set,
			// otherwise to NORMAL.
			cells[selectedCellNumber].setState(markedCellsNumber.contains(selectedCellNumber) ? CalendarCell.DayState.MARKED : CalendarCell.DayState.NORMAL);
		}
		selectedCellNumber = cellNumber;
		if (isCellNumberCorrect(selectedCellNumber)) {
			// `calendar` takes the cell's day before the listener fires, so `onSelect` reports the
			// new date. The month it reports is `Calendar.MONTH`, which is 0-based.
			calendar.set(Calendar.DAY_OF_MONTH, cells[cellNumber].getDayNumber());
			cells[cellNumber].setState(CalendarCell.DayState.SELECTED);
			if (selectListener != null) {
				selectListener.onSelect(getCurrentDay(), getCurrentMonth(), getCurrentYear());
			}
		}
	}

	public void markDays(List<Integer> days) {
		for (int cellNumber : markedCellsNumber) {
			// Only cells still MARKED are reset, so a selected cell keeps its SELECTED state.
			if (cells[cellNumber].getState() == CalendarCell.DayState.MARKED) {
				cells[cellNumber].setState(CalendarCell.DayState.NORMAL);
			}
		}
		markedCellsNumber.clear();

		int firstCellNumber = getFirstDayCellNumber();
		for (Integer day : days) {
			// Each day is taken as a day of the currently shown month and mapped to its cell the
			// same way `selectDay` does.
			int cellNumber = firstCellNumber + day - 1;
			markedCellsNumber.add(cellNumber);
			// A selected cell stays SELECTED but is still recorded as marked, so `selectCell`
			// shows it as MARKED once the selection moves away.
			if (cells[cellNumber].getState() == CalendarCell.DayState.NORMAL) {
				cells[cellNumber].setState(CalendarCell.DayState.MARKED);
			}
		}
	}

	/**
	 * Returns the live list, which the caller registers so the cells receive touches.
	 */
	public List<ITouchArea> getCellsTouchAreas() {
		return cellsTouchAreas;
	}

	public interface IOnDaySelectedListener {
		public void onSelect(int day, int month, int year);
	}

}
