/*
 * Shows question text centred over a tinted, semi-transparent rectangle of fixed size. The size is
 * stored before createBackground, which reads it. The text is attached after the rectangle so it
 * draws on top.
 */
package com.mobile.bizo.fiszki.bomber;

import com.mobile.bizo.fiszki.AligningText;

import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

public class QuestionText extends Entity {
	
	private Rectangle rectangle;
	private AligningText text;
	private float width;
	private float height;

	public QuestionText(float pX, float pY, float width, float height, IFont font, float lineSpacingPercent, VertexBufferObjectManager vbo) {
		setPosition(pX, pY);
		this.width = width;
		this.height = height;
		
		createBackground(vbo);
		
		// The text is anchored at the box midpoint and centred on both axes, so any string set
		// later stays centred within the rectangle.
		text = new AligningText(width/2, height/2, font, lineSpacingPercent, " ", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbo);
		attachChild(text);
	}

	private void createBackground(VertexBufferObjectManager vbo) {
		rectangle = new Rectangle(0, 0, width, height, vbo);
		
		final float GREY = 0.54f;
		final float ALPHA = 0.75f;
        rectangle.setColor(GREY, 0.25f, 0.08f, ALPHA);

        attachChild(rectangle);
	}
	
	public void setText(String s) {
		text.setText(s);
	}	

}
