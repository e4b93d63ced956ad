/*
 * Draws a fixed-size translucent dark rectangle with word-wrapped, top-left aligned text over it.
 * The box size given to the constructor is kept for the getters and used as the wrap width.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.text.AutoWrap;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

public class TextBox extends Entity {
	private float width;
	private float height;
	private Rectangle box;
	private AligningLimitedText text;

	public TextBox(
			float pX, float pY, 
			float width,
			float height,
			Font textFont,
			float textScale,
			int textMaxLength,
			VertexBufferObjectManager vbom) {
		super(pX, pY);
		
		this.width = width;
		this.height = height;
		
		// ciemne tlo
		box = new Rectangle(0, 0, width, height, vbom);
		// Dark grey at 75 percent opacity, so content behind remains faintly visible.
		box.setColor(0.165f, 0.165f, 0.165f, 0.75f);
		attachChild(box);
		
		// tekst
		text = new AligningLimitedText(0, 0,
				textFont,
				textScale, " ", textMaxLength,
				HorizontalAlign.LEFT, VerticalAlign.TOP, vbom);
		text.setAutoWrap(AutoWrap.WORDS);
		// The wrap width is measured before the text's scale is applied, so it is divided by the
		// scale: a 300-wide box at scale 0.5 wraps at 600 so the scaled text spans 300.
		text.setAutoWrapWidth(width / textScale);
		attachChild(text);
	}

	public void setText(String newText) {
		text.setText(newText);
	}

	public void setText(int newText) {
		text.setText(String.valueOf(newText));
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

}
