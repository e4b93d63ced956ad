/*
 * Adds a centred label to the disableable button. The constructor builds and attaches the label,
 * and setText is the only way to change it afterwards.
 */
package com.mobile.bizo.fiszki;

import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

/**
 * DisableableButtonSprite with a label centred on it, shrunk to fit inside the button.
 */
public class DisableableButtonTextSprite extends DisableableButtonSprite {
	private AligningLimitedText text;

	public DisableableButtonTextSprite(float x, float y, TextureRegion region, IFont font, float textScale, int textCapacity, VertexBufferObjectManager vbom) {
		// No click listener is given here, so a click does nothing unless one is set through
		// ButtonSprite later.
		super(x, y, region, vbom, null);
		// Half the button's width and height is its centre in local coordinates, and the label
		// starts empty.
		text = new AligningLimitedText(getWidth() / 2, getHeight() / 2, font, textScale, "", textCapacity, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		// The margins keep the label inside the button: a 200×100 button limits it to 180×80.
		text.setMaxSize(0.9f * getWidth(), 0.8f * getHeight());
		attachChild(text);
	}

	public void setText(String string) {
		text.setText(string);
	}
}
