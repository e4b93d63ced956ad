/*
 * Fades a ButtonSprite in and out with alpha modifiers. Every transition first clears earlier
 * modifiers, so a new fade replaces one still running. hide ends by making the sprite invisible,
 * and the constructor starts it hidden at alpha 0.
 */
package com.mobile.bizo.fiszki.marmots;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.modifier.IModifier;

/**
 * The button under a marmot that plays its word again. It fades in and out; while hidden it takes
 * no touches.
 */
public class Speaker extends ButtonSprite {

	public Speaker(float x, float y, TiledTextureRegion textureRegion, VertexBufferObjectManager vbo) {
		// No click listener is given at construction.
		super(x, y, textureRegion, vbo, null);
		hideInstantly();
	}

	public void show(float duration) {
		clearEntityModifiers();
		// Alpha drops to 0 before the sprite becomes visible, so it never shows for a frame at
		// full alpha.
		setAlpha(0);
		setVisible(true);
		registerEntityModifier(new AlphaModifier(duration, 0, 1));
	}

	public void hide(float duration) {
		// An already hidden speaker gets no fade and keeps its state.
		if(!isVisible()) {
			return;
		}
		clearEntityModifiers();
		registerEntityModifier(new SequenceEntityModifier(new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				setVisible(false);
			}
		}, new AlphaModifier(duration, getAlpha(), 0)));
	}

	public void hideInstantly() {
		clearEntityModifiers();
		setAlpha(0);
		setVisible(false);
	}
}
