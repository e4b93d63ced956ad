/*
 * A looping strip of two copies of one cloud texture that scrolls right; startFlowing restarts the
 * loops and stopFlowing removes them.
 */
package com.mobile.bizo.fiszki.bomber;

import org.andengine.entity.Entity;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class FlowingClouds extends Entity {

	private Sprite[] clouds = new Sprite[2];
	private MoveXModifier[] moveModifiers = new MoveXModifier[2];

	public FlowingClouds(float pX, float pY, float speed, ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY);

		float startOffsetX = -pTextureRegion.getWidth();
		for (int index = 0; index < clouds.length; index++) {
			clouds[index] = new Sprite(startOffsetX, 0, pTextureRegion, pVertexBufferObjectManager);
			// Each sprite moves one texture width right over speed seconds, which is the
			// modifier's duration. The two sprites start at -width and 0, so the strip looks
			// continuous each time they loop.
			moveModifiers[index] = new MoveXModifier(speed, startOffsetX, startOffsetX + pTextureRegion.getWidth());

			attachChild(clouds[index]);
			startOffsetX += pTextureRegion.getWidth();
		}
	}

	public void startFlowing() {
		// Clearing first keeps repeated calls from stacking modifiers.
		stopFlowing();
		for (int index = 0; index < clouds.length; index++) {
			clouds[index].registerEntityModifier(new LoopEntityModifier(moveModifiers[index]));
		}
	}

	public void stopFlowing() {
		for (int index = 0; index < clouds.length; index++) {
			clouds[index].clearEntityModifiers();
		}
	}
}
