/*
 * Wraps a two-tile sprite in a touch area that flips its state on each tap. The stored flag and
 * the shown tile are changed together in setChecked, so they always agree.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.sprite.TiledSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Two-tile switch (tile 0 off, tile 1 on). A tap toggles it before the listener runs, so the
 * listener reads the new state.
 */
public class Checkbox extends ClickableRectangle {
	private TiledSprite sprite;
	private boolean checked;

	public Checkbox(float x, float y, TiledTextureRegion region, VertexBufferObjectManager vbom, final OnClickListener onClickListener) {
		// The touch area takes the region's size, which is one tile, so the whole visible box is
		// tappable.
		super(x, y, region.getWidth(), region.getHeight(), vbom);
		sprite = new TiledSprite(0, 0, region, vbom);
		attachChild(sprite);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(ClickableRectangle clickableRectangle, float touchX, float touchY) {
				// The state flips before the caller's listener, which may be null, is called.
				setChecked(!checked);
				if (onClickListener != null) {
					onClickListener.onClick(clickableRectangle, touchX, touchY);
				}
			}
		});
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Setting the state in code calls no listener.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		sprite.setCurrentTileIndex(checked ? 1 : 0);
	}
}
