/*
 * A moving obstacle sprite for an 800 by 480 screen. It is created at an x position and shifted
 * left by move() each time the caller steps it, and reset() gives a reused brick a new height. A
 * single shared Random picks both the image and the height.
 */
package com.mobile.bizo.fiszki.helicopter;

import java.util.Random;

import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * An obstacle: one of the two brick images, picked at random, at a random height fully on the
 * 480 px screen. It attaches itself to the scene, below the scene's other children, so the marks
 * and the score stay drawn over it.
 */
public class BrickSprite extends Sprite {
	private static final float SCREEN_WIDTH = 800;
	private static final float SCREEN_HEIGHT = 480;
	private static final Random rand = new Random();

	public BrickSprite(float x, TextureRegion brick1, TextureRegion brick2, VertexBufferObjectManager vboManager, Scene scene) {
		// y starts at 0 because the height is known only after the image is picked. setY then uses
		// that height.
		super(x, 0, rand.nextBoolean() ? brick1 : brick2, vboManager);
		setY(randomY());
		setZIndex(-1);
		scene.attachChild(this);
		// Sorting applies the z-index of -1 right away, so the brick is drawn behind the other
		// children.
		scene.sortChildren();
	}

	/** A new obstacle entering from the right edge of the screen. */
	public BrickSprite(TextureRegion brick1, TextureRegion brick2, VertexBufferObjectManager vboManager, Scene scene) {
		this(SCREEN_WIDTH, brick1, brick2, vboManager, scene);
	}

	public void move(int speed) {
		// Moves speed pixels per call, not scaled by elapsed time, so speed depends on how often
		// it is called.
		setX(getX() - speed);
	}

	/** Puts the brick at a new random height. */
	@Override
	public void reset() {
		super.reset();
		setY(randomY());
	}

	private float randomY() {
		// Example: a 120 px high brick gives nextInt(361), so y is from 0 to 360 and the bottom
		// never passes 480.
		return rand.nextInt((int) (SCREEN_HEIGHT - getHeight()) + 1);
	}
}
