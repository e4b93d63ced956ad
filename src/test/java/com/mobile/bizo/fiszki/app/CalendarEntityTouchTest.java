/*
 * Builds a CalendarEntity for the current month on a TestScreen, registers every cell's touch area
 * with the scene, and records selected dates as day.month.year strings. Cells are numbered row by
 * row from 0, and firstDayCell gives the cell of day 1, so day d sits at cell first + d - 1.
 * tapCell reaches a cell through its touch area's parent and taps the scene point of the cell's
 * local origin. The test needs its calendar and now to stay on the same month.
 */
package com.mobile.bizo.fiszki.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mobile.bizo.fiszki.TestScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The info menu's month grid (368x374 at 26, 82): day cells tapped through the engine's touch path. */
@RunWith(RobolectricTestRunner.class)
public class CalendarEntityTouchTest {
	private TestScreen screen;
	private CalendarEntity calendar;

	private CalendarCell cell(int number) {
		// Touch area n belongs to cell n; its parent is the CalendarCell whose state and
		// visibility the test reads.
		return (CalendarCell) ((IEntity) calendar.getCellsTouchAreas().get(number)).getParent();
	}

	private void tapCell(int number) {
		float[] centre = cell(number).convertLocalToSceneCoordinates(0, 0);
		screen.tap(centre[0], centre[1]);
	}

	/** Cell of day 1 in the month of the given date: the Monday-first weekday of the 1st. */
	private static int firstDayCell(Calendar monthsAhead) {
		// This moves the passed calendar itself to the 1st, so the caller's now points at day 1
		// afterwards.
		monthsAhead.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7; adding 5 mod 7 maps Monday 2 to 0 and
		// Sunday 1 to 6.
		return (monthsAhead.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	@Test
	public void tappedDaySelectsAndMarksReturnWhenAnotherDayIsTapped() {
		screen = new TestScreen();
		FontFactory.setAssetBasePath("font/");
		// A 28x21 region without a texture is enough for geometry, and both cell backgrounds share
		// it.
		TextureRegion cellBackground = new TextureRegion(null, 0, 0, 28, 21);
		calendar = new CalendarEntity(26, 82, 368, 374, FontFactory.createFromAsset(new FontManager(), new TextureManager(), 512, 512,
				TextureOptions.BILINEAR, RuntimeEnvironment.getApplication().getAssets(), "ubuntu.ttf", 40, true, 0xFFFFFFFF), 0,
				new VertexBufferObjectManager(), cellBackground, cellBackground, Locale.ENGLISH);
		screen.scene.attachChild(calendar);
		for (ITouchArea area : calendar.getCellsTouchAreas()) {
			screen.scene.registerTouchArea(area);
		}
		final List<String> selected = new ArrayList<String>();
		calendar.setOnDaySelectedListener(new CalendarEntity.IOnDaySelectedListener() {
			@Override
			public void onSelect(int day, int month, int year) {
				selected.add(day + "." + (month + 1) + "." + year);
			}
		});
		Calendar now = Calendar.getInstance();
		// Calendar months are 0-based, hence the + 1, matching the + 1 in the listener.
		String monthYear = "." + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.YEAR);
		int first = firstDayCell(now);

		// Days 3 and 10 are marked, so after losing the selection a day falls back to MARKED.
		calendar.markDays(Arrays.asList(3, 10));
		// Day 10 is 9 cells after day 1.
		tapCell(first + 9);
		assertEquals(Arrays.asList("10" + monthYear), selected);
		assertEquals(CalendarCell.DayState.SELECTED, cell(first + 9).getState());
		assertEquals(CalendarCell.DayState.MARKED, cell(first + 2).getState());

		tapCell(first + 2);
		tapCell(41); // after the last day of any month: hidden, the tap is ignored
		assertEquals(Arrays.asList("10" + monthYear, "3" + monthYear), selected);
		assertEquals(CalendarCell.DayState.MARKED, cell(first + 9).getState());
		assertEquals(CalendarCell.DayState.SELECTED, cell(first + 2).getState());
		// Even a 31-day month starting on a Sunday (cell 6) ends at cell 36, so cell 41 never
		// holds a day.
		assertFalse(cell(41).isVisible());

		// The calendar and now advance together, so the next month's first cell is recomputed for
		// the month shown.
		calendar.setNextMonth();
		now.add(Calendar.MONTH, 1);
		int nextFirst = firstDayCell(now);
		tapCell(nextFirst);
		assertEquals("1." + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.YEAR), selected.get(2));
	}
}
