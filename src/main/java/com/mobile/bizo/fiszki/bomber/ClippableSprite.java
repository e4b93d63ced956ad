/*
 * A Sprite that enables the GL scissor test around its own drawing, so only the clip rectangle
 * appears. The clip area is given in local coordinates and its top-left corner is converted to
 * scene coordinates on every draw, so moving the sprite moves the clip. The screen ratios scale
 * camera units to surface pixels.
 */
package com.mobile.bizo.fiszki.bomber;

import android.opengl.GLES20;

import com.mobile.bizo.fiszki.PausableGameActivity;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * A sprite drawn only inside a local clip rectangle (the whole sprite until setClippedArea). The
 * screen ratios turn camera units into surface pixels for glScissor, as in ScrollableList.
 */
public class ClippableSprite extends Sprite {
	private float screenRatioX;
	private float screenRatioY;
	private float clipX, clipY, clipWidth, clipHeight;

	public ClippableSprite(float x, float y, ITextureRegion region, VertexBufferObjectManager vbom, float screenRatioX, float screenRatioY) {
		super(x, y, region, vbom);
		this.screenRatioX = screenRatioX;
		this.screenRatioY = screenRatioY;
		// The default clip is the sprite's whole texture size.
		setClippedArea(0, 0, getWidth(), getHeight());
	}

	public void setClippedArea(float x, float y, float width, float height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	@Override
	protected void onManagedDraw(GLState pGLState, Camera pCamera) {
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		// Only the top-left corner is converted. clipWidth and clipHeight are used as scene sizes
		// as they stand.
		float[] topLeft = convertLocalToSceneCoordinates(clipX, clipY);
		// glScissor counts y from the bottom of the 480-high camera.
		GLES20.glScissor(Math.round(topLeft[0] * screenRatioX), Math.round((PausableGameActivity.CAMERA_HEIGHT - (topLeft[1] + clipHeight)) * screenRatioY),
				Math.round(clipWidth * screenRatioX), Math.round(clipHeight * screenRatioY));
		super.onManagedDraw(pGLState, pCamera);
		// Disabled after drawing, so later entities are not clipped.
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
	}
}
