/*
 * Wraps the base pop-up marmot with a hole beneath it, a speaker button below both, a one-shot
 * good-answer overlay and a touch rectangle, and holds the word this marmot stands for. Showing
 * plays the hole animation first and starts the marmot's own pop-up only when it ends. Hiding runs
 * the marmot's frames first and then hides the hole and speaker. Clicks on the rectangle and on
 * the speaker both go to one OnClickedListener, with this marmot as the argument.
 */
package com.mobile.bizo.fiszki.marmots;

import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.data.Word;

import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class ExtendedMarmot extends Marmot {
	protected Word word;
	
	protected Speaker speaker;
	protected Hole hole;
	
	protected ClickableRectangle clickArea;
	
	protected AnimatedSprite goodAnswerAnimation;
	
	private static final float HOLE_HIDE_ANIMATION_DURATION = 0.5f;
	
	private static final float HOLE_SHOW_ANIMATION_DURATION = 0.5f;
	
	public static final float SHOW_ANIMATION_DURATION = 0.75f;
	public static final float HIDE_ANIMATION_DURATION = 0.75f;
	
	public static final float GOOD_ANSWER_ANIMATION_DURATION = 1f;
	
	/**
	 * Children are laid out in local coordinates: the hole sits 32 px down and the marmot is
	 * centred over the hole's width. The speaker is centred under the hole, 5 px below the lower
	 * of hole and marmot, and the overlay is centred on the marmot. The z-indexes (hole 0, marmot
	 * 1, overlay 2) take effect only through sortChildren at the end.
	 */
	public ExtendedMarmot(float x, float y, TiledTextureRegion textureRegion, VertexBufferObjectManager vbo, Hole hole, Speaker speaker, TiledTextureRegion goodAnswerTextureRegion) {
		super(x, y, textureRegion, vbo);
		
		this.hole = hole;
		hole.setPosition(0, 32);
		hole.setZIndex(0);
		attachChild(hole);
		
		this.speaker = speaker;
		speaker.setPosition((hole.getWidth() - speaker.getWidth()) / 2, getMarmotWithHoleHeight() + 5);
		attachChild(speaker);

		marmot.setX(hole.getWidth() / 2 - marmot.getWidth() / 2);
		marmot.setZIndex(1);
		
		goodAnswerAnimation = new AnimatedSprite(
		        marmot.getX() + marmot.getWidth() / 2 - goodAnswerTextureRegion.getWidth() / 2,
		        marmot.getY() + marmot.getHeight() / 2 - goodAnswerTextureRegion.getHeight() / 2,
		                goodAnswerTextureRegion, vbo);
		
		goodAnswerAnimation.setZIndex(2);
		attachChild(goodAnswerAnimation);
		
		// Created after the marmot is centred, so the rectangle spans the final marmot-plus-hole
		// bounds but not the speaker.
		clickArea = new ClickableRectangle(0, 0, getMarmotWithHoleWidth(), getMarmotWithHoleHeight(), vbo);
		attachChild(clickArea);
		
		sortChildren();
	}
	
	public float getWidth() {
		return Math.max(getMarmotWithHoleWidth(), speaker.getX() + speaker.getWidth());
	}
	
	public float getHeight() {
		return Math.max(getMarmotWithHoleHeight(), speaker.getY() + speaker.getHeight());
	}
	
	private float getMarmotWithHoleWidth() {
		return Math.max(hole.getX() + hole.getWidth(), marmot.getX() + marmot.getWidth());
	}
	
	private float getMarmotWithHoleHeight() {
		return Math.max(hole.getY() + hole.getHeight(), marmot.getY() + marmot.getHeight());
	}
	
	public ITouchArea getClickArea() {
		return clickArea;
	}
	
	/**
	 * Runs when the marmot's hide frames finish: the overlay is reset to frame 0, hole and speaker
	 * are told to hide, and only then does the base class notify the move listener.
	 */
	@Override
	protected void onHideAnimationCompleted() {
		goodAnswerAnimation.stopAnimation(0);
		hole.hide(HOLE_HIDE_ANIMATION_DURATION);
		speaker.hide(HOLE_HIDE_ANIMATION_DURATION);
		
		super.onHideAnimationCompleted();
	}
	
	/**
	 * A null listener is accepted, and both kinds of click are then ignored.
	 */
	public void setOnMarmotClickedListener(final OnClickedListener listener) {
		clickArea.setOnClickListener(new ClickableRectangle.OnClickListener() {
			
			@Override
			public void onClick(ClickableRectangle area, float pX, float pY) {
				if(listener != null) {
					listener.onMarmotClicked(ExtendedMarmot.this);
				}
			}
		});
		speaker.setOnClickListener(new ButtonSprite.OnClickListener() {
			
			@Override
			public void onClick(ButtonSprite button, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if(listener != null) {
					listener.onSpeakerClicked(ExtendedMarmot.this, speaker);
				}
			}
		});
	}
	
	public Word getWord() {
		return word;
	}
	
	public void setWord(Word word) {
		this.word = word;
	}
	
	public Speaker getSpeaker() {
		return speaker;
	}
	
	/**
	 * The base pop-up is chained to the end of the hole animation, so the move listener's
	 * onShowCompleted comes only after both have played.
	 */
	@Override
	public void show() {
		hole.show(HOLE_SHOW_ANIMATION_DURATION, new AnimatedSprite.IAnimationListener() {
			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {}

			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {}

			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {}

			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				ExtendedMarmot.super.show();
			}
		});
	}
	
	@Override
	public void hideInstantly() {
		goodAnswerAnimation.stopAnimation(0);
		hole.hideInstantly();
		speaker.hideInstantly();
		super.hideInstantly();
		removeFromVisibleArea();
	}
	
	/**
	 * Shifts the entity up and left by twice its own size. A 120 x 90 marmot goes to (-240, -180),
	 * leaving every child, the click rectangle included, left of and above the parent's origin.
	 */
	private void removeFromVisibleArea() {
		setPosition(getWidth() * -2, getHeight() * -2);
	}
	
	@Override
	public void setAnswerTile(MarmotAnswerState answerState) {
		super.setAnswerTile(answerState);
		
		if(answerState == MarmotAnswerState.GOOD) {
			// The cast binds to the float before the multiply, giving 1 * 1000 = 1000 ms spread
			// over the overlay's tiles; 10 tiles give 100 ms each, and false plays the overlay
			// once without looping.
			long frameDuration = (long) GOOD_ANSWER_ANIMATION_DURATION * 1000 / goodAnswerAnimation.getTileCount();
			goodAnswerAnimation.animate(frameDuration, false);
		}
	}
	
	public interface OnClickedListener {
		void onSpeakerClicked(ExtendedMarmot marmot, Speaker speaker);
		void onMarmotClicked(ExtendedMarmot marmot);
	}
}
