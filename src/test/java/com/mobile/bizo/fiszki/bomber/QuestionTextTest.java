/*
 * Checks text placement in the bomber's QuestionText and in AligningText, using a real font built
 * from the app's assets under Robolectric. QuestionText's second child is the AligningText that
 * shows the question, and its coordinates are local to the box. AligningText keeps a corner or
 * edge pinned to an anchor point as its text changes. setLocked freezes its position, and
 * setConstantPos sets a new anchor.
 */
package com.mobile.bizo.fiszki.bomber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.mobile.bizo.fiszki.AligningText;

/** The bomber's question stays centred in its box whatever its length; AligningText anchors by its alignment. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTextTest {

	private static Font font() {
		// The base path is set first, so "ubuntu.ttf" is loaded from font/ in the assets.
		FontFactory.setAssetBasePath("font/");
		return FontFactory.createFromAsset(new FontManager(), new TextureManager(), 512, 512, TextureOptions.BILINEAR,
				RuntimeEnvironment.getApplication().getAssets(), "ubuntu.ttf", 40, true, 0xFFFFFFFF);
	}

	@Test
	public void questionIsCentredInItsBox() {
		// A 300 x 120 box, so centred text has its middle at local (150, 60) whatever the box's
		// own position.
		QuestionText question = new QuestionText(10, 20, 300, 120, font(), 1f, new VertexBufferObjectManager());
		AligningText text = (AligningText) question.getChildByIndex(1);
		for (String s : new String[] {"perro", "el perro come"}) {
			question.setText(s);
			assertTrue(text.getWidth() > 0);
			assertEquals(150, text.getX() + text.getWidth() / 2, 0.01f);
			assertEquals(60, text.getY() + text.getHeight() / 2, 0.01f);
		}
	}

	@Test
	public void alignsToAnchorUnlessLocked() {
		VertexBufferObjectManager vbom = new VertexBufferObjectManager();
		AligningText text = new AligningText(400, 100, font(), 1f, "gato", 20, HorizontalAlign.RIGHT, VerticalAlign.BOTTOM, vbom);
		float shortWidth = text.getWidth();
		// RIGHT and BOTTOM pin the text's right and bottom edges to the anchor (400, 100).
		assertEquals(400 - shortWidth, text.getX(), 0.01f);
		assertEquals(100 - text.getHeight(), text.getY(), 0.01f);

		text.setText(123456);
		assertTrue(text.getWidth() > shortWidth);
		// Longer text moves left, so its right edge stays at x 400.
		assertEquals(400 - text.getWidth(), text.getX(), 0.01f);

		text.setLocked(true);
		float lockedX = text.getX();
		text.setText("a");
		// While locked, changing the text leaves x where it was.
		assertEquals(lockedX, text.getX(), 0.01f);
		text.setConstantPos(200, 50);
		// setConstantPos moves the anchor to (200, 50), and the same right-bottom rule applies to
		// the current width.
		assertEquals(200 - text.getWidth(), text.getX(), 0.01f);
		assertEquals(50 - text.getHeight(), text.getY(), 0.01f);

		AligningText left = new AligningText(30, 40, font(), 2f, "sol", 20, HorizontalAlign.LEFT, VerticalAlign.TOP, vbom);
		// LEFT and TOP put the text's top-left corner on the anchor, also at scale 2.
		assertEquals(30, left.getX(), 0.01f);
		assertEquals(40, left.getY(), 0.01f);
	}
}
