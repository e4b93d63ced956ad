/*
 * Plays a sand-timer countdown and then a good or wrong result animation. run shows the running
 * sprite and builds frame durations that shrink frame by frame yet add up to about the given time.
 * onAnswer stops the countdown and registers a timer on the game scene. When the timer fires, it
 * hides the running sprite and plays the good animation, or the wrong animation followed by the
 * rotate animation. stopAnimations removes that timer and halts all four sprites.
 */
package com.mobile.bizo.fiszki.quiz;

import java.util.Arrays;

import org.andengine.engine.Engine;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class SandTimer extends Entity {

	/**
	 * Target lengths in seconds of the result animations; onAnswer subtracts them from its delay
	 * and spreads them over the frame arrays.
	 */
	private static final float ROTATE_TIME = 0.6f;
	private static final float GOOD_TIME = 1.0f;
	private static final float WRONG_TIME = 0.6f;
	
	private AnimatedSprite running;
	private AnimatedSprite good;
	private AnimatedSprite wrong;
	private AnimatedSprite rotate;

	/**
	 * Per-frame durations in milliseconds; each array length (8, 8, 27, 12) sets how many tiles,
	 * from tile 0, its animation plays.
	 */
	private long wrongDurations[];
	private long rotateDurations[];
	private long runningDurations[];
	private long goodDurations[];

	private Scene gameScene;
	private TimerHandler answerTimerHandler;
	
	public SandTimer(float x, float y, TiledTextureRegion runningRegion, TiledTextureRegion rotateRegion, TiledTextureRegion goodRegion, TiledTextureRegion wrongRegion, Scene scene, Engine engine, VertexBufferObjectManager vertexBufferObjectManager) {
		super(x, y);
		
		this.gameScene = scene;
		
		running = new AnimatedSprite(0, 0, runningRegion, vertexBufferObjectManager);
		runningDurations = new long[27];
		attachChild(running);

		good = new AnimatedSprite(0, 0, goodRegion, vertexBufferObjectManager);
		goodDurations = new long[12];
		attachChild(good);

		wrong = new AnimatedSprite(0, 0, wrongRegion, vertexBufferObjectManager);
		wrongDurations = new long[8];
		attachChild(wrong);

		rotate = new AnimatedSprite(0, 0, rotateRegion, vertexBufferObjectManager);
		rotateDurations = new long[8];
		attachChild(rotate);

		hide();
	}
	
	/**
	 * Leaves the running sprite alone; run and the result timer manage its visibility.
	 */
	private void hide() {
		rotate.setVisible(false);
		good.setVisible(false);
		wrong.setVisible(false);
	}

	public void run(final float time) {
		hide();
		
		running.setVisible(true);
		
		// Durations fall linearly from firstDuration towards 10 ms, so their average is about
		// time*1000/27 and the sum is about time seconds; for time 5: 10000/27 - 10 gives 360,
		// delta (10-360)/26 gives -13, so frames run 360, 347, 334 ms and so on.
		final int firstDuration = (int)(time * 2000 / runningDurations.length - 10);
		final int delta = (10 - firstDuration) / (runningDurations.length - 1);

		runningDurations[0] = firstDuration;
		for(int i=1; i<runningDurations.length-1; i++) {
			runningDurations[i] = runningDurations[i-1] + delta;
		}

		// false plays the countdown once without looping.
		running.animate(runningDurations, 0, runningDurations.length-1, false);
	}
	
	/**
	 * Stop the running animation and show the result animation after a delay.
	 *
	 * @param correct Select result animation good or wrong
	 * @param answerDelay Time in seconds by which the result animation should be finished
	 * @param alwaysShowFullTime Stop the running animation on its last frame
	 */
	public void onAnswer(final boolean correct, final float answerDelay, final boolean alwaysShowFullTime) {
		if(alwaysShowFullTime) {
			running.stopAnimation(runningDurations.length - 1);
		}
		else {
			running.stopAnimation();
		}
		
		running.stopAnimation();
		
		// Starts the result early enough to end near answerDelay, but never sooner than 0.5 s;
		// answerDelay 2 gives 1.0 s when correct and 0.8 s when wrong, while answerDelay 1 when
		// wrong gives 0.5 s instead of -0.2.
		float delay = Math.max(0.5f, answerDelay - (correct ? GOOD_TIME : (WRONG_TIME + ROTATE_TIME)));
		answerTimerHandler = new TimerHandler(delay, new ITimerCallback() {

			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				if(correct) {
					good.setVisible(true);
					
					// 1000 ms over 12 frames is 83 ms each, so the good animation lasts about
					// GOOD_TIME.
					Arrays.fill(goodDurations, (long)(1000.0f / goodDurations.length));
					
					good.animate(goodDurations, 0, goodDurations.length - 1, false);
				}
				else {
					wrong.setVisible(true);
					
					// 1200 ms over the 16 wrong and rotate frames gives 75 ms each: 600 ms of
					// wrong, then 600 ms of rotate.
					Arrays.fill(wrongDurations, (long)((WRONG_TIME + ROTATE_TIME) * 1000.0f / (wrongDurations.length + rotateDurations.length)));
					
					wrong.animate(wrongDurations, 0, wrongDurations.length-1, false, new AnimatedSprite.IAnimationListener() {
						
						@Override
						public void onAnimationStarted(AnimatedSprite sprite, int loopCount) {
						}
						
						@Override
						public void onAnimationLoopFinished(AnimatedSprite sprite, int remainingLoopCount, int initialLoopCount) {
						}
						
						@Override
						public void onAnimationFrameChanged(AnimatedSprite sprite, int oldFrameIndex, int newFrameIndex) {
						}
						
						@Override
						public void onAnimationFinished(AnimatedSprite sprite) {
							rotate.setVisible(true);
							
							// Reuses the wrong frame length so rotate also lasts about
							// ROTATE_TIME.
							Arrays.fill(rotateDurations, wrongDurations[0]);

							rotate.animate(rotateDurations, 0, rotateDurations.length-1, false, new AnimatedSprite.IAnimationListener() {
								
								@Override
								public void onAnimationStarted(AnimatedSprite sprite, int loopCount) {
									// wrong stays shown until rotate starts, so the two hand over
									// without an empty frame.
									wrong.setVisible(false);
								}
								
								@Override
								public void onAnimationLoopFinished(AnimatedSprite sprite, int remainingLoopCount, int initialLoopCount) {
								}
								
								@Override
								public void onAnimationFrameChanged(AnimatedSprite sprite, int oldFrameIndex, int newFrameIndex) {
								}
								
								@Override
								public void onAnimationFinished(AnimatedSprite sprite) {
								}
							});
						}
					});
				}

				// Runs right after the result animation starts, in either branch.
				running.setVisible(false);
			}
		});
		
		gameScene.registerUpdateHandler(answerTimerHandler);
	}

	public void stopAnimations() {
		// Removing the timer keeps a result animation from starting after the animations were
		// stopped.
		gameScene.unregisterUpdateHandler(answerTimerHandler);
		running.stopAnimation();
		good.stopAnimation();
		wrong.stopAnimation();
		rotate.stopAnimation();
	}
	
}
