/*
 * Makes disabling a button also stop its touch handling, not only its clicks, by overriding
 * onAreaTouched.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Button that, while disabled, neither clicks nor takes touches, so they reach the areas below it.
 */
public class DisableableButtonSprite extends ButtonSprite {

	public DisableableButtonSprite(float x, float y, TextureRegion region, VertexBufferObjectManager vbom, OnClickListener onClickListener) {
		super(x, y, region, vbom, onClickListener);
	}

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		// The && short-circuits: while disabled, the super call never runs, so the button keeps
		// its pressed state, fires no listener and returns false.
		return isEnabled() && super.onAreaTouched(pSceneTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
	}
}
