/*
 * Hands out tiled animated sprites that all share one region, one scale and one parent. A sprite
 * is allocated once, attached to the parent and kept attached for good. Obtaining and recycling
 * only toggle its visibility and animation, so no sprite is ever detached.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Pool of scaled animations attached to parent. Items are hidden while pooled; the caller positions
 * an obtained item by its scaled size (scaled from the top-left), shows it and animates it.
 */
public class AnimationsPool extends AllRecyclableGenericPool<AnimatedSprite> {
	private ITiledTextureRegion region;
	private VertexBufferObjectManager vbom;
	private IEntity parent;
	private float scale;

	public AnimationsPool(ITiledTextureRegion region, VertexBufferObjectManager vbom, IEntity parent, float scale) {
		super();
		this.region = region;
		this.vbom = vbom;
		this.parent = parent;
		this.scale = scale;
	}

	@Override
	protected AnimatedSprite onAllocatePoolItem() {
		AnimatedSprite sprite = new AnimatedSprite(0, 0, region, vbom);
		// Scaling about the top-left corner makes the scaled size extend right and down from the
		// position that the caller sets.
		sprite.setScaleCenter(0, 0);
		sprite.setScale(scale);
		sprite.setVisible(false);
		// The sprite stays attached while pooled; only its visibility shows whether it is in use.
		parent.attachChild(sprite);
		return sprite;
	}

	@Override
	protected void onHandleRecycleItem(AnimatedSprite sprite) {
		// A recycled sprite is stopped and hidden, so it neither keeps animating unseen nor stays
		// visible at its old spot.
		sprite.stopAnimation();
		sprite.setVisible(false);
		super.onHandleRecycleItem(sprite);
	}
}
