// Stand-in for AndEngine's ScrollDetector: follows one pointer; once it moved farther than the trigger
// distance it reports the scroll start, each further move and the end, with the distance since the last report.
package org.andengine.input.touch.detector;

import org.andengine.input.touch.TouchEvent;

public class ScrollDetector extends BaseDetector {
	private static final int POINTER_ID_NONE = -1;

	private final float mTriggerScrollMinimumDistance;
	private final IScrollDetectorListener mScrollDetectorListener;
	private int mPointerID = POINTER_ID_NONE;
	private boolean mTriggering;
	private float mLastX;
	private float mLastY;

	public ScrollDetector(final float pTriggerScrollMinimumDistance, final IScrollDetectorListener pScrollDetectorListener) {
		this.mTriggerScrollMinimumDistance = pTriggerScrollMinimumDistance;
		this.mScrollDetectorListener = pScrollDetectorListener;
	}

	@Override
	protected boolean onManagedTouchEvent(final TouchEvent pSceneTouchEvent) {
		final float x = pSceneTouchEvent.getX();
		final float y = pSceneTouchEvent.getY();
		final int pointerID = pSceneTouchEvent.getPointerID();
		if(pSceneTouchEvent.isActionDown() || (pSceneTouchEvent.isActionMove() && this.mPointerID == POINTER_ID_NONE)) {
			this.mPointerID = pointerID;
			this.mLastX = x;
			this.mLastY = y;
			this.mTriggering = false;
			return true;
		}
		if(pointerID != this.mPointerID) {
			return false;
		}
		final float distanceX = x - this.mLastX;
		final float distanceY = y - this.mLastY;
		if(pSceneTouchEvent.isActionMove()) {
			if(this.mTriggering || Math.abs(distanceX) > this.mTriggerScrollMinimumDistance || Math.abs(distanceY) > this.mTriggerScrollMinimumDistance) {
				if(this.mTriggering) {
					this.mScrollDetectorListener.onScroll(this, pointerID, distanceX, distanceY);
				} else {
					this.mTriggering = true;
					this.mScrollDetectorListener.onScrollStarted(this, pointerID, distanceX, distanceY);
				}
				this.mLastX = x;
				this.mLastY = y;
			}
			return true;
		}
		if(pSceneTouchEvent.isActionUp() || pSceneTouchEvent.isActionCancel()) {
			if(this.mTriggering) {
				this.mScrollDetectorListener.onScrollFinished(this, pointerID, distanceX, distanceY);
			}
			this.mTriggering = false;
			this.mPointerID = POINTER_ID_NONE;
			return true;
		}
		return false;
	}

	public static interface IScrollDetectorListener {
		public void onScrollStarted(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY);
		public void onScroll(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY);
		public void onScrollFinished(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY);
	}
}
