/*
 * Holds one animated bug together with its game state: type, speed, sign, and the killed and
 * special flags. It also carries two hidden overlay animations centred on it. onEat shows the plus
 * overlay for eatable types and the minus overlay otherwise, plays it once, and reports start,
 * per-frame progress and finish to a listener. clean resets the per-play state, while save and
 * load copy state to and from a serializable record.
 */
package com.mobile.bizo.fiszki.bugs;

import java.io.Serializable;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class BugSprite extends AnimatedSprite {
	private boolean killed;
	private boolean special;
	/**
	 * These are frame durations in milliseconds, one per frame, so an eat animation steps through
	 * sixteen frames.
	 */
	private long[] PLUS_MINUS_ANIMATION_DURATIONS = { 10, 20, 30, 40, 50, 60, 70, 80, 80, 80, 80, 80, 80, 80, 80, 80};
	/**
	 * Defaults to 1, and clean restores that default.
	 */
	private int speed = 1;
	private int sign;
	private BugType type;	
	private BugsPool bugsPool;
	private AnimatedSprite plusAnimation;
	private AnimatedSprite minusAnimation;

	public BugSprite(float pX, float pY, ITiledTextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, TiledTextureRegion plusAnimRegion, TiledTextureRegion minusAnimRegion, BugType type, BugsPool bugsPool) {	
		super(pX, pY, pTextureRegion, pVertexBufferObjectManager);
		this.type = type;
		this.bugsPool = bugsPool;
		createAnimations(plusAnimRegion, minusAnimRegion, pVertexBufferObjectManager);
	}

	private void createAnimations(TiledTextureRegion plusAnimRegion,
			TiledTextureRegion minusAnimRegion,
			VertexBufferObjectManager pVertexBufferObjectManager) {
		// Each overlay is centred by offsetting it half the size difference. For example, a bug 64
		// wide with an overlay 32 wide puts the overlay at x 16.
		plusAnimation = new AnimatedSprite((getWidth()-plusAnimRegion.getWidth())/2f,(getHeight()-plusAnimRegion.getHeight())/2f, plusAnimRegion, pVertexBufferObjectManager);
		plusAnimation.setVisible(false);
		attachChild(plusAnimation);
		minusAnimation = new AnimatedSprite((getWidth()-minusAnimRegion.getWidth())/2f,(getHeight()-minusAnimRegion.getHeight())/2f, minusAnimRegion, pVertexBufferObjectManager);
		minusAnimation.setVisible(false);
		attachChild(minusAnimation);
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}
	
	public boolean isEatable() {
		return type.eatable;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSign(int sign) {
		this.sign = sign;		
	}

	public int getSign() {
		return sign;
	}

	public boolean isKilled() {
		return killed;
	}

	public void setKilled(boolean killed) {
		this.killed = killed;
	}

	public BugType getType() {
		return type;
	}

	public BugsPool getBugsPool() {
		return bugsPool;
	}

	public boolean isSpecial() {
		return special;
	}

	public void setSpecial(boolean special) {
		this.special = special;
	}

	private void cleanAnimations() {
		plusAnimation.stopAnimation(0);
		plusAnimation.setVisible(false);
		minusAnimation.stopAnimation(0);
		minusAnimation.setVisible(false);
	}
	
	public interface OnBugEatListener {
		void onEatStart(BugSprite bugSprite);
		void onEat(BugSprite bugSprite, float progress);
		void onEatFinish(BugSprite bugSprite);
	}
	
	public void onEat(final OnBugEatListener listener) {
		// Any previous overlay is stopped and hidden first, so only the overlay chosen below is
		// ever visible.
		stopAnimation();
		cleanAnimations();
		
		AnimatedSprite sprite = isEatable() ? plusAnimation : minusAnimation;
		sprite.setVisible(true);
		// Passing false plays the animation once, so onAnimationFinished fires after the last
		// frame and ends the eat with onEatFinish.
		sprite.animate(PLUS_MINUS_ANIMATION_DURATIONS, false, new IAnimationListener() {			
			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
					int pInitialLoopCount) {
				listener.onEatStart(BugSprite.this);
			}
			
			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite,
					int pRemainingLoopCount, int pInitialLoopCount) {
				
			}
			
			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite,
					int pOldFrameIndex, int pNewFrameIndex) {
				// Progress is the new frame index divided by the tile count. With 16 tiles, frame
				// 8 reports 0.5 and the last frame reports 15/16, so completion is signalled only
				// by onEatFinish.
				listener.onEat(BugSprite.this, (float)pNewFrameIndex / pAnimatedSprite.getTileCount());
			}
			
			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				listener.onEatFinish(BugSprite.this);
			}
		});
	}

	/**
	 * Resets speed, sign and flags to their defaults, drops running entity modifiers, hides the
	 * overlays and makes the bug fully opaque again. The type and bugsPool set in the constructor
	 * are kept.
	 */
	public void clean() {
		clearEntityModifiers();
		setSpeed(1);
		sign = 0;
		special = false;
		killed = false;
		cleanAnimations();
		stopAnimation();
		setAlpha(1);
	}
	
	/**
	 * A serializable snapshot of position, type, state flags and visibility, produced by save and
	 * read back by load.
	 */
	static class BugSave implements Serializable {
		final float posX;
		final float posY;
		final BugType type;
		final int speed;
		final int sign;
		boolean killed;
		final boolean special;
		private boolean visible;

		public BugSave(float posX, float posY, BugType type, int speed,
				int sign, boolean killed, boolean special, boolean visible) {
			this.posX = posX;
			this.posY = posY;
			this.type = type;
			this.speed = speed;
			this.sign = sign;
			this.killed = killed;
			this.special = special;
			this.visible = visible;
		}
	}

	public BugSave save() {
		// Position and visibility come from the entity itself, so the record reflects where the
		// bug is drawn at this moment.
		return new BugSave(getX(), getY(), getType(), speed, sign, killed, special, isVisible());
	}

	public void load(BugSave save) {
		setPosition(save.posX, save.posY);
		sign = save.sign;
		speed = save.speed;
		killed = save.killed;
		setVisible(save.visible);
	}

	/**
	 * Each type fixes whether eating it is good, which chooses the plus or minus overlay in onEat.
	 * It also fixes a base score, which is negative for the cockroaches.
	 */
	public enum BugType {
		RED_COCKROACH(false, -20), BLUE_COCKROACH(false, -20),
		ORANGE_LADYBIRD(true, 20), RED_LADYBIRD(true, 20),
		RED_BUTTERFLY(true, 10), BLUE_BUTTERFLY(true, 10), 
		;
		final boolean eatable;
		final int basePoints;

		private BugType(boolean eatable, int basePoints) {
			this.eatable = eatable;
			this.basePoints = basePoints;
	
		}
	}


}
