// Stand-in for AndEngine's Camera: the 2D view rectangle; maps surface pixels to scene coordinates. Draws nothing.
package org.andengine.engine.camera;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.input.touch.TouchEvent;

public class Camera implements IUpdateHandler {
	protected float mXMin;
	protected float mYMin;
	protected float mWidth;
	protected float mHeight;

	public Camera(final float pX, final float pY, final float pWidth, final float pHeight) {
		this.mXMin = pX;
		this.mYMin = pY;
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	public float getXMin() {
		return this.mXMin;
	}

	public float getYMin() {
		return this.mYMin;
	}

	public float getWidth() {
		return this.mWidth;
	}

	public float getHeight() {
		return this.mHeight;
	}

	/**
	 * Ignores both planes here; AndEngine's Camera stores them for its projection.
	 */
	public void setZClippingPlanes(final float pNear, final float pFar) {
	}

	public void convertSurfaceToSceneTouchEvent(final TouchEvent pTouchEvent, final int pSurfaceWidth, final int pSurfaceHeight) {
		if(pSurfaceWidth > 0 && pSurfaceHeight > 0) {
			pTouchEvent.set(this.mXMin + pTouchEvent.getX() * this.mWidth / pSurfaceWidth, this.mYMin + pTouchEvent.getY() * this.mHeight / pSurfaceHeight);
		}
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
	}

	@Override
	public void reset() {
	}
}
