/*
 * Tracks one pointer from its down event and calls the listener on its up only if every event of
 * that pointer stayed within maxMoveDistance of the down point on both axes. A farther move or a
 * cancel drops the pointer, so its later up is refused. Any new down replaces the tracked pointer.
 */
package com.mobile.bizo.fiszki.app;

import org.andengine.input.touch.TouchEvent;
import org.andengine.input.touch.detector.BaseDetector;

/**
 * Reports a tap: an up of the pointer that went down, which never moved farther than
 * maxMoveDistance from the down on either axis. onClick runs during the up event.
 */
public class ScrollClickDetector extends BaseDetector {
	public static interface IClickDetectorListener {
		public void onClick(ScrollClickDetector pScrollClickDetector, TouchEvent pTouchEvent);
	}

	private final float maxMoveDistance;
	private final IClickDetectorListener listener;
	/**
	 * -1 means no pointer is tracked, so every event of a dropped touch is refused until the next
	 * down.
	 */
	private int pointerID = -1;
	private float downX;
	private float downY;

	public ScrollClickDetector(float maxMoveDistance, IClickDetectorListener listener) {
		this.maxMoveDistance = maxMoveDistance;
		this.listener = listener;
	}

	@Override
	protected boolean onManagedTouchEvent(TouchEvent pSceneTouchEvent) {
		if (pSceneTouchEvent.isActionDown()) {
			pointerID = pSceneTouchEvent.getPointerID();
			downX = pSceneTouchEvent.getX();
			downY = pSceneTouchEvent.getY();
			return true;
		}
		if (pSceneTouchEvent.getPointerID() != pointerID) {
			return false;
		}
		// Example with maxMoveDistance 10: a down at (100, 100) and a move to (108, 112) is 12 off
		// on y, so the touch is dropped and its up reports nothing.
		if (Math.abs(pSceneTouchEvent.getX() - downX) > maxMoveDistance || Math.abs(pSceneTouchEvent.getY() - downY) > maxMoveDistance
				|| pSceneTouchEvent.isActionCancel()) {
			// Moved too far: this touch is a scroll, not a tap.
			pointerID = -1;
			return false;
		}
		if (pSceneTouchEvent.isActionUp()) {
			pointerID = -1;
			listener.onClick(this, pSceneTouchEvent);
		}
		return true;
	}
}
