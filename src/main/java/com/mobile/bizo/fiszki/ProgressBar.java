/*
 * Draws a horizontal slider made of a background sprite, an optional filling sprite stretched from
 * the left, and a tiled indicator sprite placed at the current fraction of the width. Dragging
 * maps the touch x to a fraction and passes it to the linked progressIndicator. That indicator
 * calls updateProgress back, and updateProgress moves the visuals. Only one pointer at a time can
 * own a drag, and the touch area reaches half an indicator beyond each edge of the background.
 */
package com.mobile.bizo.fiszki;

import android.graphics.RectF;

import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class ProgressBar extends IProgressEntity implements ITouchArea
{
	public static final float DISABLED_ALPHA = 0.6f;

	public ProgressBar(float x, float y, TextureRegion backgroundRegion, TextureRegion fillingRegion, TiledTextureRegion indicatorRegion, VertexBufferObjectManager vboManager)
	{
		super(x, y);

		this.background = new Sprite(0, 0, backgroundRegion, vboManager);
		this.attachChild(background);

		if (fillingRegion != null)
		{
			// The filling is centred vertically, and its scale centre sits on its left edge so
			// that setScaleX grows it to the right from x 0.
			this.filling = new Sprite(0, (backgroundRegion.getHeight() - fillingRegion.getHeight()) / 2, fillingRegion, vboManager);
			this.filling.setScaleCenter(0, fillingRegion.getHeight() / 2);
			this.attachChild(filling);
		}

		this.indicator = new TiledSprite(0, (backgroundRegion.getHeight() - indicatorRegion.getHeight(0)) / 2, indicatorRegion, vboManager);
		this.attachChild(this.indicator);

		// The touch area reaches half the indicator's size past each edge, so the indicator can
		// still be grabbed at either end. For a 200x20 background and a 30x30 indicator, the
		// rectangle is (-15, -15, 215, 35).
		this.touchRect = new RectF(-this.indicator.getWidth() / 2.f, -this.indicator.getHeight() / 2.f, this.background.getWidth() + this.indicator.getWidth() / 2.f, this.background.getHeight() + this.indicator.getHeight() / 2.f);
		
		// roundToInt is still false here, so this call does not read progressIndicator, which may
		// not be linked yet.
		updateProgress(0);
	}
	
	public void setFillingOffset(float dx, float dy) {
		if(filling != null) {
			filling.setPosition(dx, dy);
		}
	}

	public Sprite getIndicator()
	{
		return indicator;
	}

	protected Sprite background;
	protected Sprite filling;
	protected TiledSprite indicator;
	protected RectF touchRect;
	protected int touchPointerID = -1;
	protected boolean isEnabled = true;
	protected boolean roundToInt;

	@Override
	public void updateProgress(float normalizedProgress)
	{
		if (roundToInt)
		{
			// Snaps to whole steps of the maximum. With max 100, 0.456 becomes (int)45.6 = 45, and
			// 45 / 100 = 0.45. The division is a float division because getMaxProgress returns a
			// float.
			normalizedProgress = (int) (normalizedProgress * progressIndicator.getMaxProgress()) / progressIndicator.getMaxProgress();
		}

		if (filling != null) {
			this.filling.setScaleX(normalizedProgress);
		}
		// The indicator's centre is placed at the fraction of the background width. At 0.5 with a
		// width of 200 and an indicator width of 30, x = 100 - 15 = 85.
		this.indicator.setX(normalizedProgress * this.background.getWidth() - this.indicator.getWidth() / 2);
	}

	/**
	 * A reused buffer, so contains allocates nothing on each touch test.
	 */
	private float[] coordinates = new float[2];

	@Override
	public boolean contains(float pX, float pY)
	{
		coordinates[0] = pX;
		coordinates[1] = pY;
		// The point is converted from scene coordinates to this bar's local coordinates before it
		// is tested against touchRect.
		getSceneToLocalTransformation().transform(coordinates);
		return touchRect.contains(coordinates[0], coordinates[1]);
	}

	@Override
	public boolean onAreaTouched(TouchEvent pTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
	{
		if (!isEnabled)
		{
			return false;
		}

		int currentTouchID = pTouchEvent.getPointerID();
		// Only the pointer that owns the drag can end it, and its last position is applied on
		// release. An up or cancel from any other pointer is ignored.
		if (currentTouchID == touchPointerID && (pTouchEvent.isActionCancel() || pTouchEvent.isActionUp()))
		{
			touchPointerID = -1;
			updateProgressOnTouch(pTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
		}
		else if (pTouchEvent.isActionDown() || pTouchEvent.isActionMove())
		{
			// The first pointer to go down takes the drag, and other pointers are ignored until it
			// is released.
			if ((touchPointerID == -1) || (touchPointerID == currentTouchID))
			{
				touchPointerID = currentTouchID;
				updateProgressOnTouch(pTouchEvent, pTouchAreaLocalX, pTouchAreaLocalY);
			}
		}

		// The event is consumed even when it came from a pointer that does not own the drag.
		return true;
	}

	private void updateProgressOnTouch(TouchEvent pTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY)
	{
		// The local x is clamped to a fraction of the background width. With a width of 200, -10
		// gives 0 and 250 gives 1. The fraction is then scaled to the maximum.
		float progress = Math.max(0, Math.min(1, pTouchAreaLocalX / this.background.getWidth()));
		progressIndicator.setProgress(progress * progressIndicator.getMaxProgress());
	}

	public boolean isTouched()
	{
		return touchPointerID != -1;
	}

	public void setEnabled(boolean enabled)
	{
		this.isEnabled = enabled;
		float alpha = enabled ? 1.0f : DISABLED_ALPHA;
		background.setAlpha(alpha);
		if (filling != null) {
			filling.setAlpha(alpha);
		}
		// The second tile serves as the disabled look, but only if the indicator has more than one
		// tile.
		if (indicator.getTileCount() > 1)
		{
			indicator.setCurrentTileIndex(enabled ? 0 : 1);
		}
	}

	public boolean isRoundToInt()
	{
		return roundToInt;
	}

	public void setRoundToInt(boolean roundToInt)
	{
		this.roundToInt = roundToInt;
	}
}
