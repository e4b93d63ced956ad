/*
 * Plays a tiled hole sprite through its frames. show runs tiles 0 to n-1 forward and reports to
 * the caller's listener, hide runs them in reverse and turns the sprite invisible at the end, and
 * hideInstantly stops on tile 0 and hides at once. The constructor starts the hole closed.
 */
package com.mobile.bizo.fiszki.marmots;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * The hole a marmot rises from. Showing plays its tiles from closed to open, hiding plays them
 * back; a closed hole is not drawn.
 */
public class Hole extends AnimatedSprite {

	public Hole(float x, float y, TiledTextureRegion textureRegion, VertexBufferObjectManager vbo) {
		super(x, y, textureRegion, vbo);
		hideInstantly();
	}

	/**
	 * Opens the hole over duration seconds; the listener hears when it is open.
	 */
	public void show(float duration, AnimatedSprite.IAnimationListener listener) {
		// Resetting to tile 0 makes an opening always start from the closed frame, even after an
		// interrupted hide.
		setCurrentTileIndex(0);
		setVisible(true);
		// The total time is split evenly per frame, so 0.5 s over 5 tiles gives 100 ms each; the
		// long cast truncates fractions.
		animate((long) (duration * 1000 / getTileCount()), false, listener);
	}

	public void hide(float duration) {
		int count = getTileCount();
		long[] durations = new long[count];
		int[] frames = new int[count];
		for(int i = 0; i < count; ++i) {
			// Same even split as show, so 0.3 s over 4 tiles gives 75 ms per frame.
			durations[i] = (long) (duration * 1000 / count);
			// Reverse order: with 4 tiles the frames are 3, 2, 1, 0, ending on the closed frame.
			frames[i] = count - 1 - i;
		}
		animate(durations, frames, false, new AnimatedSprite.IAnimationListener() {
			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {}

			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {}

			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {}

			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				// Visibility is cleared only after the last frame, so the closing animation is
				// seen in full.
				setVisible(false);
			}
		});
	}

	public void hideInstantly() {
		// stopAnimation(0) halts any running animation and sets tile 0, so the sprite rests on the
		// closed frame.
		stopAnimation(0);
		setVisible(false);
	}
}
