/*
 * Draws a vertical progress bar: a background sprite with a filling sprite over it, clipped so
 * that only part of the filling shows in proportion to progress. The constructor attaches both and
 * starts the bar empty.
 */
package com.mobile.bizo.fiszki.bomber;

import com.mobile.bizo.fiszki.IProgressEntity;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;

public class Progressometer extends IProgressEntity {
	private Sprite place;
	private Sprite indicator;
	private ClippableSprite filling;

	public Progressometer(float pX, float pY, 
			ITextureRegion progressometerPlaceTextureRegion,
			ITextureRegion progressometerIndicatorTextureRegion,
			ITextureRegion progressometerFillingTextureRegion,
			HorizontalAlign horizontalAlign, VertexBufferObjectManager vbo,
			float widthRatio,
			float heightRatio
			) {
		super(pX, pY);

		place = new Sprite(0, 0, progressometerPlaceTextureRegion, vbo);
		attachChild(place);
		
		// The ratios are passed as reciprocals; a ratio of 0 gives an infinite value.
		filling = new ClippableSprite(0, 0, progressometerFillingTextureRegion, vbo, 1f/widthRatio, 1f/heightRatio);
		attachChild(filling);
		
		updateProgress(0f);
	}
	
	@Override
	public void updateProgress(float progress) {
		// Progress is a fraction of the filling height, rounded to whole units. A height of 200
		// and progress 0.25 give 50, so the clip keeps the region from y 150 to 200.
		float height = Math.round(progress * filling.getHeight());
		filling.setClippedArea(0,filling.getHeight()	- height,	filling.getWidth(),height);
	}
}
