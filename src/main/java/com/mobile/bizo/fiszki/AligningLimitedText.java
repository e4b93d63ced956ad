/*
 * Keeps a line of text inside an optional maximum box while pinning it to a fixed anchor point.
 * Every setter of a limit, the minimum scale or the anchor ends in align(). align() first picks
 * the fitted scale from the unscaled size. It then moves the top-left corner so that the scaled
 * box lands on the anchor according to the two alignments.
 */
package com.mobile.bizo.fiszki;

import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

/**
 * An AligningText whose scale shrinks from the given one, never below minScale, until the text fits
 * in maxWidth x maxHeight (0 means no limit). It scales from its top-left corner and aligns the
 * scaled box to the anchor.
 */
public class AligningLimitedText extends AligningText {
	/**
	 * The point that the alignment is measured from; setPosition moves the corner, so the anchor
	 * is kept separately.
	 */
	private float anchorX;
	private float anchorY;
	/**
	 * The preferred scale and the upper bound for fitting; align() never scales above it.
	 */
	private float scale;
	private float minScale;
	private float maxWidth;
	private float maxHeight;
	private boolean initialized;

	public AligningLimitedText(float x, float y, IFont font, float scale, CharSequence text, int capacity, HorizontalAlign horizontalAlignment, VerticalAlign verticalAlignment, VertexBufferObjectManager vbom) {
		super(x, y, font, scale, text, capacity, horizontalAlignment, verticalAlignment, vbom);
		anchorX = x;
		anchorY = y;
		this.scale = scale;
		initialized = true;
		align();
	}

	public void setMaxSize(float maxWidth, float maxHeight) {
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		align();
	}

	public void setMaxWidth(float maxWidth) {
		this.maxWidth = maxWidth;
		align();
	}

	public void setMaxHeight(float maxHeight) {
		this.maxHeight = maxHeight;
		align();
	}

	public float getMaxWidth() {
		return maxWidth;
	}

	public float getMaxHeight() {
		return maxHeight;
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
		align();
	}

	@Override
	public void setConstantPos(float x, float y) {
		// The anchor is stored before the superclass call, so any realignment it triggers uses the
		// new point.
		anchorX = x;
		anchorY = y;
		super.setConstantPos(x, y);
	}

	@Override
	protected void align() {
		// AligningText's constructor aligns before the fields here are set; this constructor aligns again.
		if(!initialized) {
			return;
		}
		// The height test uses the scale already cut for width, so the tighter limit wins: width
		// 200, height 40, maxWidth 100, maxHeight 35 gives 0.5, since 40 × 0.5 = 20 fits. A
		// minScale of 0.6 would then lift it to 0.6 and let the text overflow.
		float fitted = scale;
		if(maxWidth > 0 && getWidth() * fitted > maxWidth) {
			fitted = maxWidth / getWidth();
		}
		if(maxHeight > 0 && getHeight() * fitted > maxHeight) {
			fitted = maxHeight / getHeight();
		}
		setScale(Math.max(fitted, minScale));
		// Text.setText moves the scale centre to the middle, so it is put back at the corner each time.
		setScaleCenter(0, 0);

		float x = anchorX;
		float y = anchorY;
		// LEFT and TOP leave the anchor as the corner; CENTER with anchorX 400 and scaled width 80
		// puts the corner at 360.
		if(horizontalAlignment == HorizontalAlign.CENTER) {
			x -= getWidthScaled() / 2;
		} else if(horizontalAlignment == HorizontalAlign.RIGHT) {
			x -= getWidthScaled();
		}
		if(verticalAlignment == VerticalAlign.CENTER) {
			y -= getHeightScaled() / 2;
		} else if(verticalAlignment == VerticalAlign.BOTTOM) {
			y -= getHeightScaled();
		}
		setPosition(x, y);
	}
}
