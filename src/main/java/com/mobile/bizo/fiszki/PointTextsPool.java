/*
 * Shows short-lived score labels such as "+5" or "-3" that rise and fade, reusing label objects
 * from a pool instead of creating one per score. showPointsText takes a label from the pool, sets
 * its position, signed text and colour, and registers a fading move whose finish callback returns
 * the label to the pool. New labels start hidden and are attached to the parent on the update
 * thread. Recycling hides the label, strips its modifiers, restores its alpha and stops its
 * updates, and taking a label from the pool turns updates back on.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

public class PointTextsPool extends AllRecyclableGenericPool<AligningLimitedText> {

	public static final Color DEFAULT_GOOD_COLOR = Color.BLUE;
	public static final Color DEFAULT_WRONG_COLOR = Color.RED;

	private IEntity parent;
	private IFont font;
	private float fontScale;
	private VertexBufferObjectManager vboManager;
	private MainActivity mainActivity;

	private Color goodColor;
	private Color wrongColor;

	public PointTextsPool(IEntity parent, IFont font, float fontScale, VertexBufferObjectManager vboManager, MainActivity mainActivity) {
		super();
		this.parent = parent;
		this.font = font;
		this.fontScale = fontScale;
		this.vboManager = vboManager;
		this.mainActivity = mainActivity;
		this.goodColor = DEFAULT_GOOD_COLOR;
		this.wrongColor = DEFAULT_WRONG_COLOR;
	}

	@Override
	protected AligningLimitedText onAllocatePoolItem() {
		// The label is created at the origin with empty text, because showPointsText sets the real
		// position and text on every use.
		final AligningLimitedText item = new AligningLimitedText(0, 0, font, fontScale, "", 10, HorizontalAlign.CENTER, VerticalAlign.BOTTOM, vboManager);
		item.setVisible(false);
		// The attach is posted to the update thread, so the label may not be in the scene yet when
		// it is returned; it stays hidden until then.
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				parent.attachChild(item);
			}
		});
		return item;
	}

	@Override
	protected void onHandleObtainItem(AligningLimitedText text) {
		// Recycled labels ignore updates (see onHandleRecycleItem), so updates are turned back on
		// here or the modifier registered in showPointsText would never run.
		text.setIgnoreUpdate(false);
		super.onHandleObtainItem(text);
	}

	@Override
	protected void onHandleRecycleItem(AligningLimitedText text) {
		text.setVisible(false);
		// Clearing modifiers stops a fade that is still running, and alpha goes back to 1 so the
		// next use starts fully opaque.
		text.clearEntityModifiers();
		text.setAlpha(1.f);
		text.setIgnoreUpdate(true);
		super.onHandleRecycleItem(text);
	}

	public void setGoodColor(Color goodColor) {
		this.goodColor = goodColor;
	}

	public void setWrongColor(Color wrongColor) {
		this.wrongColor = wrongColor;
	}

	public void showPointsText(float x, float y, int points) {
		// Only positive values get a sign added: 5 gives "+5", -3 stays "-3", and 0 becomes "0".
		String pointsString = (points > 0 ? "+" : "") + points;

		final AligningLimitedText text = obtainPoolItem();
		text.setConstantPos(x, y);
		text.setText(pointsString);
		// Zero counts as good and is drawn in goodColor.
		text.setColor(points < 0 ? wrongColor : goodColor);

		final float distance = 50f;
		final float time = 2.f;

		// The label moves from its current Y to 50 units lower in value, so upward on screen, over
		// a time of 2.
		FadingEntityModifier modifier = new FadingEntityModifier(text.getY(), text.getY() - distance, time,
				new IEntityModifier.IEntityModifierListener() {
					@Override
					public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					}

					@Override
					public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
						// Recycling is posted to the update thread, the same thread that attaches
						// labels, rather than done inside the modifier's own finish callback.
						mainActivity.runOnUpdateThread(new Runnable() {
							@Override
							public void run() {
								recyclePoolItem(text);
							}
						});
					}
				});

		text.registerEntityModifier(modifier);
		// The label becomes visible only after its text, colour and modifier are set, so stale
		// content from an earlier use is never drawn.
		text.setVisible(true);
	}
}
