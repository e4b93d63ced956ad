// Stand-in for AndEngine's AnimatedSprite: steps through tiles with elapsed update time (frame durations in
// ms), looping forever or playing once, and reports start, frame changes, loop ends and the end to its
// listener.
package org.andengine.entity.sprite;

import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class AnimatedSprite extends TiledSprite {
	private static final int LOOP_CONTINUOUS = -1;

	private boolean mAnimationRunning;
	private boolean mAnimationStartedFired;
	private long[] mFrameDurations;
	private int[] mFrames;
	private int mLoopCount;
	private int mRemainingLoops;
	private int mCurrentFrame;
	private long mAnimationProgress;
	private IAnimationListener mAnimationListener;

	public AnimatedSprite(final float pX, final float pY, final ITiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	public AnimatedSprite(final float pX, final float pY, final float pWidth, final float pHeight, final ITiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pWidth, pHeight, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	public boolean isAnimationRunning() {
		return this.mAnimationRunning;
	}

	public void animate(final long pFrameDuration) {
		this.animate(pFrameDuration, true);
	}

	public void animate(final long pFrameDuration, final boolean pLoop) {
		this.animate(pFrameDuration, pLoop, null);
	}

	public void animate(final long pFrameDuration, final boolean pLoop, final IAnimationListener pAnimationListener) {
		final long[] durations = new long[this.getTileCount()];
		java.util.Arrays.fill(durations, pFrameDuration);
		this.animate(durations, pLoop, pAnimationListener);
	}

	public void animate(final long[] pFrameDurations, final boolean pLoop) {
		this.animate(pFrameDurations, pLoop, null);
	}

	public void animate(final long[] pFrameDurations, final boolean pLoop, final IAnimationListener pAnimationListener) {
		this.animate(pFrameDurations, 0, pFrameDurations.length - 1, pLoop, pAnimationListener);
	}

	public void animate(final long[] pFrameDurations, final int pFirstTileIndex, final int pLastTileIndex, final boolean pLoop) {
		this.animate(pFrameDurations, pFirstTileIndex, pLastTileIndex, pLoop, null);
	}

	public void animate(final long[] pFrameDurations, final int pFirstTileIndex, final int pLastTileIndex, final boolean pLoop, final IAnimationListener pAnimationListener) {
		final int[] frames = new int[pLastTileIndex - pFirstTileIndex + 1];
		for(int i = 0; i < frames.length; i++) {
			frames[i] = pFirstTileIndex + i;
		}
		this.animate(pFrameDurations, frames, pLoop, pAnimationListener);
	}

	public void animate(final long[] pFrameDurations, final int[] pFrames, final boolean pLoop) {
		this.animate(pFrameDurations, pFrames, pLoop, null);
	}

	public void animate(final long[] pFrameDurations, final int[] pFrames, final boolean pLoop, final IAnimationListener pAnimationListener) {
		if(pFrameDurations.length != pFrames.length) {
			throw new IllegalArgumentException("pFrameDurations must have the length of the animation's frames");
		}
		this.mFrameDurations = pFrameDurations.clone();
		this.mFrames = pFrames.clone();
		this.mLoopCount = pLoop ? LOOP_CONTINUOUS : 0;
		this.mRemainingLoops = this.mLoopCount;
		this.mAnimationListener = pAnimationListener;
		this.mCurrentFrame = 0;
		this.mAnimationProgress = 0;
		this.mAnimationStartedFired = false;
		this.mAnimationRunning = true;
		this.setCurrentTileIndex(this.mFrames[0]);
	}

	public void stopAnimation() {
		this.mAnimationRunning = false;
	}

	public void stopAnimation(final int pTileIndex) {
		this.mAnimationRunning = false;
		this.setCurrentTileIndex(pTileIndex);
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		if(this.mAnimationRunning) {
			this.onUpdateAnimation((long) (pSecondsElapsed * 1000000000d));
		}
	}

	private void onUpdateAnimation(final long pNanosecondsElapsed) {
		final IAnimationListener listener = this.mAnimationListener;
		if(!this.mAnimationStartedFired) {
			this.mAnimationStartedFired = true;
			if(listener != null) {
				listener.onAnimationStarted(this, this.mLoopCount);
			}
		}
		long loopDuration = 0;
		for(final long duration : this.mFrameDurations) {
			loopDuration += duration * 1000000L;
		}
		this.mAnimationProgress += pNanosecondsElapsed;
		while(this.mAnimationProgress >= loopDuration) {
			this.mAnimationProgress -= loopDuration;
			if(this.mLoopCount != LOOP_CONTINUOUS) {
				this.mRemainingLoops--;
			}
			if(listener != null) {
				listener.onAnimationLoopFinished(this, this.mRemainingLoops, this.mLoopCount);
			}
			if((this.mLoopCount != LOOP_CONTINUOUS && this.mRemainingLoops < 0) || loopDuration <= 0 || !this.mAnimationRunning) {
				this.changeFrame(this.mFrames.length - 1);
				this.mAnimationRunning = false;
				if(listener != null) {
					listener.onAnimationFinished(this);
				}
				return;
			}
		}
		long frameEnd = 0;
		int frame = 0;
		while(frame < this.mFrames.length - 1 && this.mAnimationProgress >= (frameEnd += this.mFrameDurations[frame] * 1000000L)) {
			frame++;
		}
		this.changeFrame(frame);
	}

	private void changeFrame(final int pFrame) {
		if(pFrame != this.mCurrentFrame) {
			final int oldFrame = this.mCurrentFrame;
			this.mCurrentFrame = pFrame;
			this.setCurrentTileIndex(this.mFrames[pFrame]);
			if(this.mAnimationListener != null) {
				this.mAnimationListener.onAnimationFrameChanged(this, oldFrame, pFrame);
			}
		}
	}

	public static interface IAnimationListener {
		public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount);
		public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex);
		public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount);
		public void onAnimationFinished(AnimatedSprite pAnimatedSprite);
	}
}
