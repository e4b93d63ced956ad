// Stand-in for AndEngine's ITouchArea: something a Scene hit-tests (scene coordinates) and hands touches to.
package org.andengine.entity.scene;

import org.andengine.input.touch.TouchEvent;

public interface ITouchArea {
	public boolean contains(float pX, float pY);
	public float[] convertSceneToLocalCoordinates(float pX, float pY);
	public float[] convertLocalToSceneCoordinates(float pX, float pY);
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY);
}
