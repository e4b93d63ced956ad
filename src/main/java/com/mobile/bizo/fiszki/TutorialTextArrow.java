/*
 * Holds an arrow sprite at the entity's origin and a hidden label. The caller moves and rotates
 * the arrow through getArrow, then asks for a label on one side. Each showLabel works out how far
 * the rotated arrow reaches toward that side, adds a margin, and anchors the label at the arrow's
 * centre plus that offset. The label is aligned so it grows away from the arrow. Its position is
 * worked out only when it is shown, so rotating the arrow afterwards does not move it.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

/**
 * A tutorial arrow with an optional label beside it. The owner places and rotates the arrow; the
 * label is placed against the arrow's rotated bounds when shown.
 */
public class TutorialTextArrow extends Entity {
	private static final float LABEL_MARGIN = 5;

	private Sprite arrow;
	private AligningLimitedText label;

	public TutorialTextArrow(float x, float y, TextureRegion arrowRegion, Font font, float labelScale, VertexBufferObjectManager vbom) {
		super(x, y);
		arrow = new Sprite(0, 0, arrowRegion, vbom);
		attachChild(arrow);
		label = new AligningLimitedText(0, 0, font, labelScale, " ", 100, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		label.setVisible(false);
		attachChild(label);
	}

	public Sprite getArrow() {
		return arrow;
	}

	public void hideLabel() {
		label.setVisible(false);
	}

	/** TOP puts the label above the arrow, BOTTOM below it. */
	public void showLabel(String text, VerticalAlign side) {
		// For example, an unrotated arrow 20 pixels high gives an offset of 10 + 5 = 15 pixels.
		float offset = getHalfExtent(false) + LABEL_MARGIN;
		label.horizontalAlignment = HorizontalAlign.CENTER;
		// The label is anchored on the edge facing the arrow: above the arrow it hangs from its
		// bottom edge, below it from its top edge. Any other side centres it on the arrow.
		label.verticalAlignment = side == VerticalAlign.TOP ? VerticalAlign.BOTTOM : side == VerticalAlign.BOTTOM ? VerticalAlign.TOP : VerticalAlign.CENTER;
		showLabel(text, 0, side == VerticalAlign.TOP ? -offset : side == VerticalAlign.BOTTOM ? offset : 0);
	}

	/** LEFT puts the label left of the arrow, RIGHT right of it. */
	public void showLabel(String text, HorizontalAlign side) {
		float offset = getHalfExtent(true) + LABEL_MARGIN;
		label.horizontalAlignment = side == HorizontalAlign.LEFT ? HorizontalAlign.RIGHT : side == HorizontalAlign.RIGHT ? HorizontalAlign.LEFT : HorizontalAlign.CENTER;
		label.verticalAlignment = VerticalAlign.CENTER;
		showLabel(text, side == HorizontalAlign.LEFT ? -offset : side == HorizontalAlign.RIGHT ? offset : 0, 0);
	}

	private void showLabel(String text, float offsetX, float offsetY) {
		label.setText(text);
		// Anchors at the centre of the arrow's unrotated box, shifted by the offset.
		label.setConstantPos(arrow.getX() + arrow.getWidth() / 2 + offsetX, arrow.getY() + arrow.getHeight() / 2 + offsetY);
		label.setVisible(true);
	}

	/** Half the width (or height) of the rotated arrow's bounding box. */
	private float getHalfExtent(boolean horizontal) {
		double angle = Math.toRadians(arrow.getRotation());
		float cos = (float) Math.abs(Math.cos(angle));
		float sin = (float) Math.abs(Math.sin(angle));
		// A w by h box turned by angle a has a bounding width of |cos a|·w + |sin a|·h and a
		// bounding height of |sin a|·w + |cos a|·h. For an arrow 40 by 20 turned 90 degrees, the
		// half width is (0·40 + 1·20) / 2 = 10.
		return horizontal ? (cos * arrow.getWidth() + sin * arrow.getHeight()) / 2 : (sin * arrow.getWidth() + cos * arrow.getHeight()) / 2;
	}
}
