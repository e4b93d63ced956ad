/*
 * Drives one animated sprite through fixed tile ranges of a single sheet. Tiles 0 to 6 are the
 * pop-up sequence, with tile 0 doubling as hidden; 8 and 9 alternate for talking; 10 to 12 are
 * static answer tiles. Show and hide play the pop-up frames forward or backward and report the end
 * to an OnMarmotMoveListener through overridable hooks. The shown, talking and standing states are
 * read back from the current tile index, not kept in fields.
 */
package com.mobile.bizo.fiszki.marmots;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Marmot extends Entity {
	public static final float SHOW_ANIMATION_DURATION = 0.25f;
	
	private static final int SHOW_ANIMATION_FIRST_TILE_INDEX = 0;
	private static final int SHOW_ANIMATION_LAST_TILE_INDEX = 6;
	
	private static final int HIDE_TILE_INDEX = SHOW_ANIMATION_FIRST_TILE_INDEX;
	private static final int BLINKING_TILE_INDEX = 7;
	
	private static final int TALKING_FIRST_TILE_INDEX = 8;
	private static final int TALKING_SECOND_TILE_INDEX = 9;
	
	private static final int GOOD_ANSWER_TILE_INDEX = 10;
	private static final int WRONG_ANSWER_TILE_INDEX = 11;
	private static final int CORRECTED_ANSWER_TILE_INDEX = 12;
	
	protected AnimatedSprite marmot;
	
	protected AnimatedSprite.IAnimationListener showListener;
	protected AnimatedSprite.IAnimationListener hideListener;
	
	/**
	 * The seven pop-up frames share SHOW_ANIMATION_DURATION. The constructor gives each
	 * (long)(1000 * 0.25 / 7) = 35 ms, so a full show or hide takes about 245 ms.
	 */
	private long[] animationFramesDurations = new long[7];
	private int[] animationFramesIndices = new int[7];
	/**
	 * One talking loop shows tiles 8, 9, 8, 9 for 100, 100, 100 and 200 ms, 500 ms in all, and
	 * repeats until another tile or animation replaces it.
	 */
	private long[] talkingFramesDurations = {100, 100, 100, 200};
	private int[] talkingFramesIndices = {TALKING_FIRST_TILE_INDEX, TALKING_SECOND_TILE_INDEX, TALKING_FIRST_TILE_INDEX, TALKING_SECOND_TILE_INDEX};
	
	protected OnMarmotMoveListener listener;
	
	public Marmot(float x, float y, TiledTextureRegion textureRegion, VertexBufferObjectManager vbo) {
		super(x, y);
		
		marmot = new AnimatedSprite(0, 0, textureRegion, vbo);
		attachChild(marmot);
		
		for(int i = 0; i < animationFramesDurations.length; ++i) {
			animationFramesDurations[i] = (long) ((1000f * SHOW_ANIMATION_DURATION / animationFramesDurations.length));
		}
		
		// Builds the show and hide animation listeners even with no move listener, so show and
		// hide work right after construction.
		setListener(null);
	}
	
	public void setListener(final OnMarmotMoveListener listener) {
		this.listener = listener;
		
		this.showListener = new AnimatedSprite.IAnimationListener() {
			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {}

			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {}

			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {}

			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				onShowAnimationCompleted();
			}
		};
		
		this.hideListener = new AnimatedSprite.IAnimationListener() {
			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {}

			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {}

			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {}

			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				onHideAnimationCompleted();
			}
		};
	}
	
	protected void onShowAnimationCompleted() {
		if(listener != null) {
			listener.onShowCompleted(this);
		}
	}
	
	protected void onHideAnimationCompleted() {
		if(listener != null) {
			listener.onHideCompleted(this);
		}
	}
	
	/**
	 * A marmot counts as shown on any tile but 0. It therefore stays shown through most of its
	 * hide frames and counts as hidden only once tile 0 is reached.
	 */
	public boolean isShowed() {
		return marmot.getCurrentTileIndex() != HIDE_TILE_INDEX;
	}
	
	protected void move(int[] tileIndices, AnimatedSprite.IAnimationListener animationListener) {
		marmot.animate(animationFramesDurations, tileIndices, false, animationListener);
	}
	
	/**
	 * Refills the shared index array with 0..6. Hide refills it with 6..0, so the marmot sinks
	 * through the same frames it rose through.
	 */
	public void show() {
		for(int i = 0; i < animationFramesIndices.length; ++i) {
            animationFramesIndices[i] = SHOW_ANIMATION_FIRST_TILE_INDEX + i;
        }
		
		move(animationFramesIndices, showListener);
	}
	
	public void hide() {
		for(int i = 0; i < animationFramesIndices.length; ++i) {
			animationFramesIndices[i] = SHOW_ANIMATION_LAST_TILE_INDEX - i;
		}
		
		move(animationFramesIndices, hideListener);
	}
	
	public void hideInstantly() {
		marmot.stopAnimation(HIDE_TILE_INDEX);
	}
	
	public void startTalking() {
		marmot.animate(talkingFramesDurations, talkingFramesIndices, true);
	}
	
	public boolean isTalking() {
		int currentTileIndex = marmot.getCurrentTileIndex();
		return currentTileIndex == TALKING_FIRST_TILE_INDEX || currentTileIndex == TALKING_SECOND_TILE_INDEX;
	}
	
	/**
	 * Tile 6, the last pop-up frame, is the standing pose. Setting it stops talking and also makes
	 * isShowed true.
	 */
	public void setStandingTile() {
		marmot.stopAnimation(SHOW_ANIMATION_LAST_TILE_INDEX);
	}
	
	public boolean isStandingTileSet() {
		return marmot.getCurrentTileIndex() == SHOW_ANIMATION_LAST_TILE_INDEX;
	}
	
	public void setAnswerTile(MarmotAnswerState answerState) {
		marmot.stopAnimation(answerState.tile);
	}
	
	public enum MarmotAnswerState {
		GOOD(GOOD_ANSWER_TILE_INDEX),
		WRONG(WRONG_ANSWER_TILE_INDEX),
		CORRECTED(CORRECTED_ANSWER_TILE_INDEX);
		
		final int tile;
		
		private MarmotAnswerState(int tile) {
			this.tile = tile;
		}
	}
	
	public interface OnMarmotMoveListener {
		void onShowCompleted(Marmot marmot);
		void onHideCompleted(Marmot marmot);
	}
}
