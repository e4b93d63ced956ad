/*
 * Wraps the engine's physics world with a flag that setPaused sets. While the flag is set,
 * onUpdate skips the step entirely, so the elapsed time of those frames never reaches the world.
 */
package com.mobile.bizo.fiszki;

import com.badlogic.gdx.math.Vector2;

import org.andengine.extension.physics.box2d.PhysicsWorld;

/**
 * A physics world that does not step while paused, so bodies keep their places during the pause
 * dialog.
 */
public class PausablePhysicsWorld extends PhysicsWorld {
	private boolean paused;

	public PausablePhysicsWorld(Vector2 gravity, boolean allowSleep) {
		super(gravity, allowSleep);
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	@Override
	public void onUpdate(float pSecondsElapsed) {
		if (!paused) {
			super.onUpdate(pSecondsElapsed);
		}
	}
}
