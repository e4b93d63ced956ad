/*
 * Lays the part sprites side by side starting at x 0. On each progress update it sets every part's
 * width to its share of that part's full texture width and hides the parts that are empty.
 */
package com.mobile.bizo.fiszki.pairs;

import com.mobile.bizo.fiszki.IProgressEntity;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * A horizontal bar made of parts laid side by side. Each part shows its equal share of the
 * progress, so the parts fill one after another from the left and empty from the right.
 */
public class MultiPartsProgressBar extends IProgressEntity {
	private Sprite[] parts;

	public MultiPartsProgressBar(float x, float y, VertexBufferObjectManager vbom, TextureRegion... partRegions) {
		super(x, y);
		parts = new Sprite[partRegions.length];
		float partX = 0;
		for(int i = 0; i < partRegions.length; i++) {
			parts[i] = new Sprite(partX, 0, partRegions[i], vbom);
			attachChild(parts[i]);
			partX += partRegions[i].getWidth();
		}
	}

	@Override
	public void updateProgress(float progress) {
		for(int i = 0; i < parts.length; i++) {
			// Part i gets progress * n - i clamped to [0, 1]. With 3 parts and progress 0.5, part
			// 0 gets 1, part 1 gets 0.5 and part 2 gets 0, so part 2 is hidden.
			float fill = Math.max(0, Math.min(1, progress * parts.length - i));
			// The width is computed from the texture region rather than the current width, so
			// repeated updates don't compound.
			parts[i].setWidth(fill * parts[i].getTextureRegion().getWidth());
			parts[i].setVisible(fill > 0);
		}
	}
}
