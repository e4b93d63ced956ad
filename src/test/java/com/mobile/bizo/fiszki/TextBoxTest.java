/*
 * Builds a TextBox at (100, 50), 300x200, with a 40 px font drawn at scale 0.5, and sets a
 * sentence long enough to wrap. It then checks the text child at index 1 against the box's
 * geometry, both in the box's own coordinates and in the scene.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dark text box wraps its scaled text inside its width, starting at its top-left corner. */
@RunWith(RobolectricTestRunner.class)
public class TextBoxTest {

	@Test
	public void scaledTextWrapsInsideTheBoxFromItsCorner() {
		FontFactory.setAssetBasePath("font/");
		Font font = FontFactory.createFromAsset(new FontManager(), new TextureManager(), 512, 512, TextureOptions.BILINEAR,
				RuntimeEnvironment.getApplication().getAssets(), "ubuntu.ttf", 40, true, 0xFFFFFFFF);
		TextBox box = new TextBox(100, 50, 300, 200, font, 0.5f, 200, new VertexBufferObjectManager());
		// The cast fails at once if the text is no longer the box's child at index 1.
		AligningLimitedText text = (AligningLimitedText) box.getChildByIndex(1);

		box.setText("el perro come en la cocina y el gato duerme en el sofa");
		// Positions are relative to the box, so 0, 0 is its top-left corner.
		assertEquals(0, text.getX(), 0.01f);
		assertEquals(0, text.getY(), 0.01f);
		assertEquals(300, text.getWidthScaled(), 0.01f);
		// At scale 0.5 each line takes half the font's line height, so a height of at least two
		// such lines means the sentence wrapped.
		assertTrue(text.getHeightScaled() >= 2 * 0.5f * font.getLineHeight());
		// The corner stays put on screen too: the text is scaled from it.
		float[] corner = text.convertLocalToSceneCoordinates(0, 0);
		// The local origin maps to the box's own (100, 50), so the scaling did not move the text's
		// corner away from the box's corner.
		assertEquals(100, corner[0], 0.01f);
		assertEquals(50, corner[1], 0.01f);
	}
}
