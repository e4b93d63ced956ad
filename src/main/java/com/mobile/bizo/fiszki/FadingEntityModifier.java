/*
 * Runs a vertical move and a fade side by side as one parallel modifier over the same duration,
 * and reports start and finish to the given listener.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;

/**
 * Moves an entity's Y from fromY to toY over the duration while fading it, children included, from
 * opaque to transparent. reset() lets the same instance run again.
 */
public class FadingEntityModifier extends ParallelEntityModifier {

	public FadingEntityModifier(float fromY, float toY, float duration, IEntityModifierListener listener) {
		// Both alpha hooks are overridden, so every value the fade computes, including the first,
		// goes through setAlphaWithChildren.
		super(listener, new MoveYModifier(duration, fromY, toY), new AlphaModifier(duration, 1, 0) {
			@Override
			protected void onSetInitialValue(IEntity entity, float alpha) {
				setAlphaWithChildren(entity, alpha);
			}

			@Override
			protected void onSetValue(IEntity entity, float percentageDone, float alpha) {
				setAlphaWithChildren(entity, alpha);
			}
		});
	}

	// An entity's alpha doesn't reach its children, and the faded layers are plain entities holding texts.
	private static void setAlphaWithChildren(IEntity entity, float alpha) {
		entity.setAlpha(alpha);
		// Recursion walks the whole subtree depth-first and gives every descendant the same alpha,
		// not a value multiplied by its parent's.
		for(int i = 0; i < entity.getChildCount(); i++) {
			setAlphaWithChildren(entity.getChildByIndex(i), alpha);
		}
	}
}
