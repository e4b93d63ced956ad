/*
 * An on/off switch built on ProgressBar with no fill region, whose progress is snapped to 0 or 1
 * so the indicator rests at one end. setChecked moves the progressIndicator to zero or its
 * maximum. updateProgress is where the checked field changes. A completed tap toggles the switch.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.ProgressBar;

import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Off/on switch drawn as a bar without filling: the indicator sits at the off (left) or on (right)
 * end. A tap toggles it through its ProgressIndicator, whose listener then sees the new state.
 */
public class SettingsBarCheckbox extends ProgressBar {
	/**
	 * Written only in updateProgress, so it follows the indicator's snapped progress rather than
	 * the value last passed to setChecked.
	 */
	private boolean checked;

	public SettingsBarCheckbox(float x, float y, TextureRegion backgroundRegion, TiledTextureRegion indicatorRegion, VertexBufferObjectManager vboManager) {
		super(x, y, backgroundRegion, null, indicatorRegion, vboManager);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		progressIndicator.setProgress(checked ? progressIndicator.getMaxProgress() : 0);
	}

	@Override
	public void updateProgress(float normalizedProgress) {
		// Half or more counts as on. For example, 0.7 becomes checked and is drawn at 1, while 0.3
		// becomes unchecked and is drawn at 0.
		checked = normalizedProgress >= 0.5f;
		super.updateProgress(checked ? 1 : 0);
	}

	@Override
	public boolean onAreaTouched(TouchEvent pTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		if (!isEnabled) {
			return false;
		}
		if (pTouchEvent.isActionDown()) {
			touchPointerID = pTouchEvent.getPointerID();
		} else if (pTouchEvent.getPointerID() == touchPointerID && (pTouchEvent.isActionUp() || pTouchEvent.isActionCancel())) {
			touchPointerID = -1;
			if (pTouchEvent.isActionUp()) {
				setChecked(!checked);
			}
		}
		// While enabled, every event is consumed, including moves and touches from other pointers.
		return true;
	}
}
