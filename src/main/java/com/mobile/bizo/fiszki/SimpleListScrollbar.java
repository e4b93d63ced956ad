/*
 * Draws a list scrollbar as two rectangles, a full-height track that is transparent by default and
 * a white thumb that starts 1 unit tall. ScrollableList sets the thumb's height and Y, while
 * setScrollbarPosX moves track and thumb together.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

public class SimpleListScrollbar extends ScrollableList.ListScrollbar {
	public static final float DEFAULT_WIDTH = 4;
	private Rectangle scrollbar;
	private Rectangle scrollbarBackground;

	private float width;

	public SimpleListScrollbar(float backgroundHeight, VertexBufferObjectManager vbo) {
		this(DEFAULT_WIDTH, backgroundHeight, vbo);
	}

	public SimpleListScrollbar(float width, float backgroundHeight, VertexBufferObjectManager vbo) {
		this.width = width;

		// The thumb stays 1 unit tall until setScrollbarHeight is called.
		scrollbar = new Rectangle(0, 0, width, 1, vbo);
		setScrollbarColor(Color.WHITE);

		scrollbarBackground = new Rectangle(0, 0, scrollbar.getWidth(), backgroundHeight, vbo);
		setScrollbarBackgroundColor(Color.TRANSPARENT);

		attachChild(scrollbarBackground);
		// Attached after the track, so the thumb draws on top.
		attachChild(scrollbar);
	}

	public void setScrollbarHeight(float scrollbarHeight) {
		scrollbar.setHeight(scrollbarHeight);
	}

	public float getScrollbarWidth() {
		return width;
	}

	public void setScrollbarPosX(float posX) {
		scrollbar.setX(posX);
		scrollbarBackground.setX(posX);
	}

	@Override
	public void setScrollbarPosY(float posY) {
		// Only the thumb moves; the track stays at Y 0.
		scrollbar.setY(posY);
	}

	public void setScrollbarColor(Color c) {
		scrollbar.setColor(c);
	}

	public void setScrollbarBackgroundColor(Color c) {
		scrollbarBackground.setColor(c);
	}
}
