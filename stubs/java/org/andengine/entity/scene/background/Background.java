// Stand-in for AndEngine's Background: a clear colour (nothing is drawn).
package org.andengine.entity.scene.background;

import org.andengine.util.color.Color;

public class Background implements IBackground {
	private final Color mColor;

	public Background(final float pRed, final float pGreen, final float pBlue) {
		this.mColor = new Color(pRed, pGreen, pBlue);
	}

	public Background(final Color pColor) {
		this(pColor.getRed(), pColor.getGreen(), pColor.getBlue());
	}

	public Color getColor() {
		return this.mColor;
	}
}
