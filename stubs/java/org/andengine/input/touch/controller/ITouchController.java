// Stand-in for AndEngine's ITouchController: turns MotionEvents into TouchEvents for its callback.
package org.andengine.input.touch.controller;

import org.andengine.engine.handler.IUpdateHandler;

import android.view.MotionEvent;

public interface ITouchController extends IUpdateHandler {
	public void setTouchEventCallback(ITouchEventCallback pTouchEventCallback);
	public void onHandleMotionEvent(MotionEvent pMotionEvent);
}
