/*
 * Turns a transparent rectangle into a tap target. A down marks it as pressed, an up inside it
 * fires the listener, and a cancel clears the press. The enabled flag and the down requirement
 * decide which of these count.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

/**
 * Transparent touch area that reports a tap: an up inside it, by default only after a down on it.
 * Disabled, it takes no touches, so they go on to the areas below.
 */
public class ClickableRectangle extends Rectangle {
	public static interface OnClickListener {
		public void onClick(ClickableRectangle clickableRectangle, float touchX, float touchY);
	}

	private OnClickListener onClickListener;
	private boolean enabled = true;
	/**
	 * When true, a finger that goes down elsewhere and is lifted here does not count as a tap.
	 */
	private boolean actionDownRequiredToClick = true;
	/**
	 * Set by a down on this area and cleared by any up, cancel or change of enabled state.
	 */
	private boolean pressed;

	public ClickableRectangle(float x, float y, float width, float height, VertexBufferObjectManager vbom) {
		this(x, y, width, height, vbom, null);
	}

	public ClickableRectangle(float x, float y, float width, float height, VertexBufferObjectManager vbom, OnClickListener onClickListener) {
		super(x, y, width, height, vbom);
		this.onClickListener = onClickListener;
		// Fully transparent, so only the children or the area below are seen.
		setColor(Color.TRANSPARENT);
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// The press is cleared so that a down made before disabling cannot complete a tap after
		// re-enabling.
		pressed = false;
	}

	public void setActionDownRequiredToClick(boolean actionDownRequiredToClick) {
		this.actionDownRequiredToClick = actionDownRequiredToClick;
	}

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		if (!enabled) {
			// Returning false lets the touch reach the areas below.
			return false;
		}
		if (pSceneTouchEvent.isActionDown()) {
			pressed = true;
		} else if (pSceneTouchEvent.isActionUp()) {
			// The up must fall inside in scene coordinates, so dragging off the area before
			// lifting gives no tap.
			boolean click = (pressed || !actionDownRequiredToClick) && contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
			pressed = false;
			if (click && onClickListener != null) {
				onClickListener.onClick(this, pTouchAreaLocalX, pTouchAreaLocalY);
			}
		} else if (pSceneTouchEvent.isActionCancel()) {
			pressed = false;
		}
		// While enabled, every touch, including moves, is consumed here.
		return true;
	}
}
