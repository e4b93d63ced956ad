/*
 * Builds a ScrollableList directly on a TestScreen and fills it with ten Row rectangles, each
 * recording its taps in clicked and its visibility in shown. It then feeds the list raw touch
 * sequences. drag and tap both go through touch, which fixes x at 200 inside the list and lets
 * TestScreen double the coordinates for the surface. shownRows turns the visibility flags into a
 * digit string, so each assert reads which rows the list reported visible. Content positions are
 * scene y minus 50 plus the current scroll offset.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A 300x200 list of ten 50-high tappable rows at (100, 50), dragged and tapped through the engine's touch path. */
@RunWith(RobolectricTestRunner.class)
public class ScrollableListTouchTest {
	private TestScreen screen;
	private final List<Integer> clicked = new ArrayList<Integer>();

	/**
	 * Each row is 300x50 and adds its own index to clicked; setHidden lets the test drop a row, as
	 * the last step does.
	 */
	private class Row extends ClickableRectangle implements ScrollableList.ScrollableListElement {
		boolean shown;
		boolean hidden;

		Row(final int index, VertexBufferObjectManager vbom) {
			super(0, 0, 300, 50, vbom, new OnClickListener() {
				@Override
				public void onClick(ClickableRectangle clickableRectangle, float touchX, float touchY) {
					clicked.add(index);
				}
			});
		}

		public void onVisibilityChanged(boolean visible) {
			shown = visible;
		}

		public boolean isHidden() {
			return hidden;
		}

		public void setHidden(boolean hidden) {
			this.hidden = hidden;
		}
	}

	private void touch(int action, float sceneY) {
		screen.touch(action, 200, sceneY);
	}

	private void drag(float fromY, float toY) {
		touch(MotionEvent.ACTION_DOWN, fromY);
		// The first move goes 12 px in the drag's direction, which starts the scroll, so only the
		// second move's remaining distance scrolls the content.
		touch(MotionEvent.ACTION_MOVE, fromY + Math.signum(toY - fromY) * 12);
		touch(MotionEvent.ACTION_MOVE, toY);
		touch(MotionEvent.ACTION_UP, toY);
	}

	private void tap(float sceneY) {
		touch(MotionEvent.ACTION_DOWN, sceneY);
		// A 6 px wobble, less than the 12 px a drag uses, so the gesture still counts as a tap.
		touch(MotionEvent.ACTION_MOVE, sceneY + 6);
		touch(MotionEvent.ACTION_UP, sceneY + 6);
	}

	private String shownRows(Row[] rows) {
		String s = "";
		for (int i = 0; i < rows.length; i++) {
			// Appends each shown index; with ten rows every index is one digit, so "01234" means
			// rows 0 to 4.
			s += rows[i].shown ? i : "";
		}
		return s;
	}

	@Test
	public void dragScrollsAndTapsReachTheRowUnderTheFinger() {
		screen = new TestScreen();
		VertexBufferObjectManager vbom = new VertexBufferObjectManager();
		ScrollableList list = new ScrollableList(100, 50, 300, 200, vbom, 1, 1);
		Row[] rows = new Row[10];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new Row(i, vbom);
			list.addElement(rows[i]);
		}
		screen.scene.attachChild(list);
		screen.scene.registerTouchArea(list);
		// The 200-high viewport over 50-high rows starts with five rows in view.
		assertEquals("01234", shownRows(rows));

		tap(120); // content y 70: row 1, a 6 px wobble is still a tap
		assertEquals("[1]", clicked.toString());

		drag(240, 90); // the first 12 px start the scroll, the other 138 move the content
		assertEquals("[1]", clicked.toString());
		assertEquals("23456", shownRows(rows));
		tap(100); // content y 50 + 138 = 188: row 3
		assertEquals("[1, 3]", clicked.toString());

		drag(240, 60);
		drag(240, 60); // clamped at the end: the last row fills the bottom
		// Both drags scroll by 168; 138 + 168 = 306 already exceeds the maximum offset of 300 (500
		// of content minus 200 shown), so scene y 235 is content y 185 + 300 = 485: row 9.
		tap(235);
		assertEquals("[1, 3, 9]", clicked.toString());
		assertEquals("56789", shownRows(rows));
		drag(60, 240); // back up by 168
		// The offset is now 300 - 168 = 132, which brings rows 2 to 6 into view again.
		assertEquals("23456", shownRows(rows));

		rows[0].setHidden(true);
		list.notifyElementsStateChanged(); // back at the top, without the hidden row
		// Row 0 is gone and the offset is 0, so scene y 60 is content y 10: row 1, now at the top.
		tap(60);
		assertEquals("[1, 3, 9, 1]", clicked.toString());
		assertEquals("12345", shownRows(rows));
	}
}
