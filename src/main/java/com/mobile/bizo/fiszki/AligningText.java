/*
 * Extends a text entity so that its on-screen position is worked out from a fixed anchor point and
 * a horizontal and vertical alignment. As the text's size changes, it stays left, centred or
 * right, and top, centred or bottom, relative to that anchor. Realigning happens on construction,
 * on each anchor change, and on each setText while unlocked.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.text.Text;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

public class AligningText extends Text {
	protected boolean locked;	// a switch turning off auto-aligning after text change

	protected HorizontalAlign horizontalAlignment;
	protected VerticalAlign verticalAlignment;
	
	/**
	 * Anchor point that alignment is measured from; it is not the entity's actual position.
	 */
	private float constantX;
	private float constantY;
	
	public AligningText(float x, float y, IFont font, float scale, CharSequence text, int capacity, HorizontalAlign horizontalAlignment, VerticalAlign verticalAlignment, VertexBufferObjectManager vbom) {
		// Starts at 0,0 because align() sets the real position once the text exists.
		super(0, 0, font, text, capacity, vbom);
		
		constantX = x;
		constantY = y;
		
		this.horizontalAlignment = horizontalAlignment;
		this.verticalAlignment = verticalAlignment;
		
		setScale(scale);
		align();
	}
	
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	/**
	 * With constantX 100 and width 40, CENTER gives x 80 and RIGHT gives 60; a null alignment
	 * leaves that coordinate at the anchor, the same as LEFT or TOP.
	 */
	protected void align() {
		float x = constantX;
		float y = constantY;
		
		if(horizontalAlignment != null) {
			switch(horizontalAlignment) {
			case LEFT:
				x = constantX;
				break;
				
			case CENTER:
				x = constantX - getWidth() / 2.0f;
				break;
				
			case RIGHT:
				x = constantX - getWidth();
				break;
			}
		}
		
		if(verticalAlignment != null) {
			switch(verticalAlignment) {
			case TOP:
				y = constantY;
				break;
				
			case CENTER:
				y = constantY - getHeight() / 2.0f;
				break;
				
			case BOTTOM:
				y = constantY - getHeight();
				break;
			}
		}
		
		setPosition(x, y);
	}

	@Override
	public void setText(CharSequence text) {
		super.setText(text);
		
		// While locked, the old position is kept even if the width changes.
		if(!locked) {
			align();
		}
	}
	
	public void setText(int value) {
		setText(String.valueOf(value));
	}
	
	/**
	 * Realigns even while locked.
	 */
	public void setConstantPos(float x, float y) {
		constantX = x;
		constantY = y;
		
		align();
	}
}
