// Stand-in for AndEngine's ITouchEventCallback: receives the touch events a controller makes.
package org.andengine.input.touch.controller;

import org.andengine.input.touch.TouchEvent;

public interface ITouchEventCallback {
	public boolean onTouchEvent(TouchEvent pTouchEvent);
}
