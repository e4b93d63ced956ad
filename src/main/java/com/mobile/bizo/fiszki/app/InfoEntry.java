/*
 * Places two texts on the row's vertical middle. The label is anchored left at x = 0 and the value
 * is anchored right at x = width, so each grows inward. Their boxes take 70% and 30% of the width
 * and meet without overlapping. Both start empty at scale 2.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;

import org.andengine.entity.Entity;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

/**
 * One statistics row: a white label on the left and its value, in the value colour, on the right.
 */
public class InfoEntry extends Entity {
	private AligningLimitedText label;
	private AligningLimitedText value;

	public InfoEntry(float x, float y, float width, float height, Font font, Color valueColor, VertexBufferObjectManager vbom) {
		super(x, y);
		label = new AligningLimitedText(0, height / 2, font, 2.0f, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER, vbom);
		label.setMaxSize(0.7f * width, height);
		label.setColor(Color.WHITE);
		attachChild(label);
		value = new AligningLimitedText(width, height / 2, font, 2.0f, "", 20, HorizontalAlign.RIGHT, VerticalAlign.CENTER, vbom);
		value.setMaxSize(0.3f * width, height);
		value.setColor(valueColor);
		attachChild(value);
	}

	public void setLabelText(String text) {
		label.setText(text);
	}

	public void setValueText(String text) {
		value.setText(text);
	}
}
