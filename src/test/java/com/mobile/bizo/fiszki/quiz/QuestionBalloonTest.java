/*
 * Builds a QuestionBalloon with a real 40 px font from the app's assets, using one 40x60 region
 * for all three pointer parts. It shows a short question and then a long one, and checks the
 * rectangle (child 0) and the text (child 4) against the target point. A short question keeps the
 * text at scale 1; a long one is scaled down to fit the width limit.
 */
package com.mobile.bizo.fiszki.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.fiszki.AligningLimitedText;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.opengl.font.Font;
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

/** The quiz balloon fits its question: a long one shrinks to the 200-wide limit, and the pointer tip lands on the target. */
@RunWith(RobolectricTestRunner.class)
public class QuestionBalloonTest {

	@Test
	public void balloonFitsTheQuestionAndPointsAtTheTarget() {
		// createFromAsset resolves the file name against this base path, so ubuntu.ttf is read
		// from font/ in the assets.
		FontFactory.setAssetBasePath("font/");
		Font font = FontFactory.createFromAsset(new FontManager(), new TextureManager(), 512, 512, TextureOptions.BILINEAR,
				RuntimeEnvironment.getApplication().getAssets(), "ubuntu.ttf", 40, true, 0xFFFFFFFF);
		TextureRegion pointer = new TextureRegion(null, 0, 0, 40, 60);
		QuestionBalloon balloon = new QuestionBalloon(0, 0, pointer, pointer, pointer, font, 1f, new VertexBufferObjectManager());
		Rectangle rectangle = (Rectangle) balloon.getChildByIndex(0);
		AligningLimitedText text = (AligningLimitedText) balloon.getChildByIndex(4);

		balloon.showQuestion("sol", 500, 300, false);
		assertEquals(1f, text.getScaleX(), 0);
		// The rectangle adds 15 px of padding on each side of the text.
		assertEquals(text.getWidth() + 30, rectangle.getWidth(), 0.01f);
		// The pointer (40 wide, right of the rectangle) ends on the target at half its 60 px height.
		assertEquals(500, balloon.getX() + rectangle.getX() + rectangle.getWidth() + 40, 0.01f);
		assertEquals(300, balloon.getY() + rectangle.getY() + 30, 0.01f);

		balloon.showQuestion("¿Dónde está la biblioteca de la universidad?", 500, 300, true);
		assertTrue(text.getScaleX() < 1f);
		// The 200 px text limit plus the 30 px of padding gives 230.
		assertEquals(230, rectangle.getWidth(), 0.01f);
		// The shrunk text is centred in the rectangle; the flipped pointer's tip is on the target.
		assertEquals(100, text.getX() + text.getWidthScaled() / 2, 0.01f);
		assertEquals(rectangle.getX() + 15, text.getX(), 0.01f);
		// Flipped, the pointer sits left of the rectangle, so its tip is 40 px left of the
		// rectangle's left edge.
		assertEquals(500, balloon.getX() + rectangle.getX() - 40, 0.01f);
	}
}
