/*
 * Builds a Chart at (425, 292), 330x150, and reads its data layer of Line segments (child 2) and
 * its selection marker (first child of child 3). shownSegments lists the scene endpoints of the
 * visible lines only, so hidden pooled lines do not appear. With days 1 to 31 and values 0 to 150,
 * x = 425 + (day - 1) * 11 and y = 442 - value.
 */
package com.mobile.bizo.fiszki.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Line;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The info menu's 330x150 chart at (425, 292) of words per day: a segment joins each day to the previous one. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

	private static String shownSegments(IEntity dataLayer) {
		String s = "";
		for (int i = 0; i < dataLayer.getChildCount(); i++) {
			// Every child of the data layer is a Line; the cast fails at once if that changes.
			Line line = (Line) dataLayer.getChildByIndex(i);
			if (line.isVisible()) {
				float[] v = line.getSceneVertices();
				s += String.format("(%.0f,%.0f)-(%.0f,%.0f) ", v[0], v[1], v[2], v[3]);
			}
		}
		return s.trim();
	}

	@Test
	public void pointsAreJoinedInDayOrderAndRedrawnOnANewRange() {
		FontFactory.setAssetBasePath("font/");
		Chart chart = new Chart(425, 292, 330, 150, Color.WHITE, new TextureRegion(null, 0, 0, 10, 10), 2, 1, 2,
				FontFactory.createFromAsset(new FontManager(), new TextureManager(), 512, 512, TextureOptions.BILINEAR,
						RuntimeEnvironment.getApplication().getAssets(), "ubuntu.ttf", 40, true, 0xFFFFFFFF),
				new VertexBufferObjectManager());
		IEntity dataLayer = chart.getChildByIndex(2);
		IEntity point = chart.getChildByIndex(3).getChildByIndex(0);
		chart.setRange(1, 31, 0, 150);
		chart.updatePoint(1, 30);
		chart.updatePoint(21, 150);
		chart.updatePoint(11, 0); // goes between the two: day 21's segment now starts here
		// Day 1 is at (425, 412), day 11 at (535, 442) and day 21 at (645, 292); the first line,
		// made for day 21, now starts at day 11, and a second line joins day 1 to day 11.
		assertEquals("(535,442)-(645,292) (425,412)-(535,442)", shownSegments(dataLayer));

		chart.selectPoint(11);
		// The marker's origin is 5 px up and left of day 11's point (535, 442), half its 10x10
		// region.
		assertArrayEquals(new float[] {530, 437}, point.convertLocalToSceneCoordinates(0, 0), 0.01f);
		chart.selectPoint(12);
		// Day 12 has no point, so selecting it hides the marker.
		assertFalse(point.isVisible());

		chart.setRange(1, 31, 0, 300);
		// Doubling the value range halves the heights: value 30 becomes y 427 and 150 becomes y
		// 367, while x stays the same.
		assertEquals("(535,442)-(645,367) (425,427)-(535,442)", shownSegments(dataLayer));

		chart.clearData();
		chart.updatePoint(1, 0);
		chart.updatePoint(31, 300);
		// The three lines made before stay as children; clearData hides them, and the one new
		// segment reuses one of them.
		assertEquals(3, dataLayer.getChildCount()); // pooled lines are reused
		// Day 1 at value 0 is (425, 442) and day 31 at value 300 is (755, 292), the chart's
		// opposite corners.
		assertEquals("(425,442)-(755,292)", shownSegments(dataLayer));
	}
}
