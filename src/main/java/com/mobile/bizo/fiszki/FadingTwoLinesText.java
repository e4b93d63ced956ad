/*
 * Groups two centred AligningLimitedText lines in one entity. show moves that entity under a given
 * parent and animates it with one reused FadingEntityModifier, and hide detaches it once that
 * modifier finishes.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

/**
 * Two centred lines that move from fromY to toY while fading out and then detach themselves. setFadingParameters
 * must be called first, or show does nothing.
 */
public class FadingTwoLinesText extends Entity {
	
	/**
	 * Horizontal centre of both lines, in the entity's own coordinates.
	 */
	private static final float TEXTS_CENTER_X = 400.0f;
	
	private AligningLimitedText firstText;
	private AligningLimitedText secondText;
	private MainActivity mainActivity;
	private FadingEntityModifier fadingEntityModifier;
	private IEntityModifier.IEntityModifierListener listener;
	
	public FadingTwoLinesText(float x, float y, float height, float offsetBetweenLines, int maximumLength, MainActivity mainActivity) {
		super(x, y);
		
		this.mainActivity = mainActivity;
		// Both lines share one scale, height divided by BASE_FONT_SIZE, so a height equal to
		// BASE_FONT_SIZE gives scale 1. The first line sits at y 240 and the second
		// offsetBetweenLines further along y.
		float fontScale = height / MainActivity.BASE_FONT_SIZE;
		firstText = new AligningLimitedText(TEXTS_CENTER_X, 240.0f, mainActivity.getFont(), fontScale, " ", maximumLength, HorizontalAlign.CENTER, VerticalAlign.CENTER, mainActivity.getVertexBufferObjectManager());
		attachChild(firstText);
		secondText = new AligningLimitedText(TEXTS_CENTER_X, offsetBetweenLines + 240.0f, mainActivity.getFont(), fontScale, " ", maximumLength, HorizontalAlign.CENTER, VerticalAlign.CENTER, mainActivity.getVertexBufferObjectManager());
		attachChild(secondText);
	}
	
	public void setFadingParameters(float fromY, float toY, float duration) {
		// Each call builds a new modifier that replaces the previous one; the next show uses the
		// latest parameters.
		fadingEntityModifier = new FadingEntityModifier(fromY, toY, duration, null);
	}
	
	public void setFirstText(String text) {
		firstText.setText(text);
	}
	
	public void setSecondText(String text) {
		secondText.setText(text);
	}
	
	public void setFirstTextColor(Color color) {
		firstText.setColor(color);
	}
	
	public void setSecondTextColor(Color color) {
		secondText.setColor(color);
	}
	
	public void setTextsColor(Color color) {
		setFirstTextColor(color);
		setSecondTextColor(color);
	}
	
	public void show(final IEntity parent, final IEntityModifier.IEntityModifierListener listener) {
		if(fadingEntityModifier != null) {
			// Removing the previous wrapper keeps listeners from piling up over repeated shows,
			// and reset starts the fade again from fromY.
			fadingEntityModifier.removeModifierListener(this.listener);
			fadingEntityModifier.reset();
			// The wrapper is kept, so the next show removes it before adding its own.
			this.listener = new IEntityModifier.IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
					if(listener != null) listener.onModifierStarted(pModifier, pItem);
					setVisible(true);
				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					if(listener != null) listener.onModifierFinished(pModifier, pItem);
					hide();
				}
			};
			fadingEntityModifier.addModifierListener(this.listener);
			// The entity stays hidden until the modifier starts, at which point the wrapper makes
			// it visible.
			setVisible(false);
			// Re-parenting is posted to the update thread, so the scene tree does not change while
			// the engine walks it; detachSelf comes first, so an entity that is already shown can
			// move to the new parent.
			mainActivity.runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					detachSelf();
					parent.attachChild(FadingTwoLinesText.this);
				}
			});
			registerEntityModifier(fadingEntityModifier);
		}
	}
	
	public void hide() {
		// Also drops the fading modifier, which show registers again next time; running on the
		// update thread keeps the tree change out of the engine's traversal.
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				detachSelf();
				clearEntityModifiers();
			}
		}, false);
	}
}
