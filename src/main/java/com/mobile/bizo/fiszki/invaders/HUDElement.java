/*
 * Builds a sprite with a transparent child rectangle that covers the sprite grown outward by the
 * given margins. getTouchArea returns that rectangle so it can serve as the hit region in place of
 * the sprite.
 */
package com.mobile.bizo.fiszki.invaders;

import android.graphics.RectF;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

/**
 * A HUD sprite with an invisible touch rectangle around it. The margins are edge offsets (left,
 * top, right, bottom): (-10, -10, 10, 10) reaches 10 px beyond every edge. The rectangle doesn't
 * handle touches itself, so they reach the scene's area touch listener.
 */
public class HUDElement extends Sprite {
	private Rectangle touchArea;

	public HUDElement(float x, float y, TextureRegion region, RectF touchMargins, VertexBufferObjectManager vbom) {
		super(x, y, region, vbom);
		// The rectangle is a child, so its position is relative to the sprite. For a 40 px wide
		// sprite with left -10 and right 10, x is -10 and the width is 40 + 10 - (-10) = 60, which
		// reaches 10 px past each side.
		touchArea = new Rectangle(touchMargins.left, touchMargins.top, getWidth() + touchMargins.right - touchMargins.left,
				getHeight() + touchMargins.bottom - touchMargins.top, vbom);
		// A transparent fill keeps the rectangle in the tree but unseen, and being attached means
		// it moves with the sprite.
		touchArea.setColor(Color.TRANSPARENT);
		attachChild(touchArea);
	}

	public ITouchArea getTouchArea() {
		return touchArea;
	}
}
