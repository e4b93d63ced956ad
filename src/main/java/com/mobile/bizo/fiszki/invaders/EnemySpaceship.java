/*
 * An answer-carrying enemy ship that moves itself each frame in onManagedUpdate. thrust() resets
 * it and sets up a trip: the ship moves left fast until it reaches syncX, where its answer text
 * lines up, then moves slowly to endX. On the way it calls the listener at each checkpoint and at
 * the end, and it rechecks moving before each call because a listener may stop it. stop() and
 * fireLaser() end horizontal movement, and the laser's y is refreshed every frame, so it follows
 * any vertical move. The hide methods set hidden at once, even while a fade or hit animation is
 * still showing.
 */
package com.mobile.bizo.fiszki.invaders;

import com.mobile.bizo.fiszki.AligningLimitedText;

import java.util.Arrays;

import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * An enemy ship in one lane, carrying one answer text to its right. A trip starts at the lane's
 * spawn point: the ship thrusts left until its answer is lined up with the others, then cruises
 * left, reporting two checkpoints and the end of its trip. It can fire its lane's laser, move
 * vertically (the laser follows) and vanish with or without an explosion.
 */
public class EnemySpaceship extends Spaceship {
	private static final long DISAPPEAR_FRAME_DURATION_MS = 50;
	private static final long[] HIT_FRAME_DURATIONS = new long[24];
	static {
		// 24 frames of 1000 / 24 = 41 ms each (integer division), so about 984 ms in all.
		Arrays.fill(HIT_FRAME_DURATIONS, 1000 / HIT_FRAME_DURATIONS.length);
	}

	public interface OnCheckpointReachedListener {
		void onFirstCheckpointReached(EnemySpaceship enemy);
		void onSecondCheckpointReached(EnemySpaceship enemy);
		void onEndReached(EnemySpaceship enemy);
	}

	private int lineId;
	private Laser laser;
	private AligningLimitedText answerText;
	private AnimatedSprite disappearAnimation;
	private OnCheckpointReachedListener listener;
	private MoveYModifier verticalModifier;

	/**
	 * moving and thrusting drive onManagedUpdate: thrusting picks the fast speed, and moving false
	 * freezes x.
	 */
	private boolean hit, hidden, thrusting, moving;
	private boolean firstCheckpointReached, secondCheckpointReached;
	/**
	 * syncX is the ship's x at which the thrust ends and cruising begins.
	 */
	private float syncX, thrustSpeedX, cruiseSpeedX, firstCheckpointX, secondCheckpointX, endX;

	public EnemySpaceship(int lineId, float x, float y, TiledTextureRegion spaceshipsRegion, Laser laser, AligningLimitedText answerText,
			VertexBufferObjectManager vbom, TiledTextureRegion disappearRegion, TiledTextureRegion hitRegion, OnCheckpointReachedListener listener) {
		super(x, y, spaceshipsRegion, vbom, hitRegion);
		this.lineId = lineId;
		this.laser = laser;
		this.answerText = answerText;
		this.listener = listener;
		// As a child, the answer text moves and fades with the ship, and its x is relative to the
		// ship.
		attachChild(answerText);

		// Centres the disappear animation over the ship.
		disappearAnimation = new AnimatedSprite((getWidth() - disappearRegion.getWidth()) / 2, (getHeight() - disappearRegion.getHeight()) / 2,
				disappearRegion, vbom);
		disappearAnimation.setVisible(false);
		attachChild(disappearAnimation);

		// No trip yet: missiles pass until the first thrust.
		hide();
	}

	public int getLineId() {
		return lineId;
	}

	public AligningLimitedText getAnswerText() {
		return answerText;
	}

	public Laser getLaser() {
		return laser;
	}

	public boolean isHit() {
		return hit;
	}

	public void setHit(boolean hit) {
		this.hit = hit;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isThrusting() {
		return thrusting;
	}

	/**
	 * Starts a trip from the lane's spawn point. syncCenterX is the x where the centre of the answer
	 * text ends the thrust. Returns the seconds the trip takes up to endX.
	 */
	public float thrust(float syncCenterX, float thrustSpeedX, float cruiseSpeedX, float firstCheckpointX, float secondCheckpointX, float endX) {
		// Clears what an earlier trip left behind (movement, position, animations, fading, flags)
		// before the new trip is set up.
		stop();
		resetPosition();
		disappearAnimation.stopAnimation();
		disappearAnimation.setVisible(false);
		hideHitAnimation();
		setAlpha(1);
		answerText.setAlpha(1);
		setVisible(true);
		hit = false;
		hidden = false;

		// Example: syncCenterX 400, answer text at x 120 inside the ship and 100 wide, so syncX =
		// 400 - 120 - 50 = 230, which places the text's centre at 400.
		this.syncX = syncCenterX - answerText.getX() - answerText.getWidthScaled() / 2;
		this.thrustSpeedX = thrustSpeedX;
		this.cruiseSpeedX = cruiseSpeedX;
		this.firstCheckpointX = firstCheckpointX;
		this.secondCheckpointX = secondCheckpointX;
		this.endX = endX;
		firstCheckpointReached = false;
		secondCheckpointReached = false;
		// A spawn point at or left of syncX skips the fast phase and the trip starts with
		// cruising.
		thrusting = syncX < getX();
		moving = true;

		float cruiseStartX = Math.min(syncX, getX());
		// Example: x 800, syncX 230, thrust 400 px/s, cruise 50 px/s, endX -100: (800 - 230) / 400
		// = 1.425 s, plus (230 + 100) / 50 = 6.6 s, giving 8.025 s. Math.max gives 0 cruise time
		// when cruising would start at or past endX.
		return (getX() - cruiseStartX) / thrustSpeedX + Math.max(0, cruiseStartX - endX) / cruiseSpeedX;
	}

	/**
	 * Moves to targetY at speedY px/s; returns the seconds it takes.
	 */
	public float moveVertically(float targetY, float speedY) {
		// Drops an unfinished vertical move so that two modifiers do not both set y.
		if(verticalModifier != null) {
			unregisterEntityModifier(verticalModifier);
		}
		// Example: from y 100 to 300 at 200 px/s takes 1 s.
		float duration = Math.abs(targetY - getY()) / speedY;
		verticalModifier = new MoveYModifier(duration, getY(), targetY);
		registerEntityModifier(verticalModifier);
		return duration;
	}

	public void stop() {
		moving = false;
		thrusting = false;
		if(verticalModifier != null) {
			unregisterEntityModifier(verticalModifier);
			verticalModifier = null;
		}
	}

	/**
	 * The ship stays where it is while its laser fires along the lane from its front.
	 */
	public void fireLaser() {
		// Only horizontal movement stops. A running vertical move goes on, and onManagedUpdate
		// keeps the laser on the ship's centre.
		moving = false;
		thrusting = false;
		laser.fire(getX(), getY());
		// Aligns the laser with the ship's vertical centre now instead of at the next frame.
		laser.updateY(getY() + getHeight() / 2);
	}

	public void hideLaser() {
		laser.hide();
	}

	@Override
	public void hide() {
		super.hide();
		// Marks the ship as gone for the game.
		hidden = true;
	}

	public void hideWithAnimation() {
		stop();
		// Hidden right away, although the ship stays visible while it fades.
		hidden = true;
		disappearAnimation.setVisible(true);
		disappearAnimation.animate(DISAPPEAR_FRAME_DURATION_MS, false, new AnimatedSprite.IAnimationListener() {
			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
			}

			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
				// Example: with 10 tiles, frame 0 gives alpha 0.9 and frame 9 gives 0, so the ship
				// and its answer are fully faded on the last frame.
				float alpha = 1 - (pNewFrameIndex + 1f) / pAnimatedSprite.getTileCount();
				setAlpha(alpha);
				answerText.setAlpha(alpha);
			}

			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
			}

			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				pAnimatedSprite.setVisible(false);
				// Only now does the ship stop drawing, so the fade can be seen.
				setVisible(false);
			}
		});
	}

	public void hideWhenHit() {
		stop();
		// Marked hidden before the hit animation plays.
		hidden = true;
		startHitAnimation(HIT_FRAME_DURATIONS, null);
	}

	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		if(moving) {
			// Moves left by the speed of the current phase times the seconds elapsed.
			float x = getX() - (thrusting ? thrustSpeedX : cruiseSpeedX) * pSecondsElapsed;
			// Clamps to syncX so every answer stops exactly in line. The rest of that frame is not
			// spent cruising.
			if(thrusting && x <= syncX) {
				x = syncX;
				thrusting = false;
			}
			// Never moves past endX, even on a long frame.
			setX(Math.max(x, endX));
			// moving is checked again because a listener called earlier in this frame may have
			// stopped the ship. One large step can pass several checkpoints in the same frame.
			if(moving && !firstCheckpointReached && getX() <= firstCheckpointX) {
				firstCheckpointReached = true;
				listener.onFirstCheckpointReached(this);
			}
			if(moving && !secondCheckpointReached && getX() <= secondCheckpointX) {
				secondCheckpointReached = true;
				listener.onSecondCheckpointReached(this);
			}
			if(moving && getX() <= endX) {
				moving = false;
				listener.onEndReached(this);
			}
		}
		// Runs every frame, even while stopped, so the laser follows the ship's vertical moves.
		laser.updateY(getY() + getHeight() / 2);
	}
}
