/*
 * Attaches its children in a fixed order: marked background, selected background, day text, then
 * click area. The text therefore draws over both backgrounds. setState shows at most one
 * background, and NORMAL hides both. setDayNumber writes the number and makes the cell active and
 * visible again.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ClickableRectangle;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

/**
 * One day of the calendar grid, centred on its position: the day number over a background that
 * shows the state, and a click area of its own size. hide() leaves it inactive until the next
 * setDayNumber.
 */
public class CalendarCell extends Entity {
	public static enum DayState {
		NORMAL, MARKED, SELECTED
	}

	private AligningLimitedText text;
	private Sprite markedBackground;
	private Sprite selectedBackground;
	private ClickableRectangle clickArea;
	private DayState state = DayState.NORMAL;
	private int dayNumber;
	private boolean active;

	public CalendarCell(float centerX, float centerY, float cellWidth, float textHeight, float clickWidth, float clickHeight, Font font,
			VertexBufferObjectManager vbom, TextureRegion markedBackgroundRegion, TextureRegion selectedBackgroundRegion) {
		super(centerX, centerY);
		markedBackground = createBackground(markedBackgroundRegion, vbom);
		selectedBackground = createBackground(selectedBackgroundRegion, vbom);

		// Starts empty until setDayNumber, at scale 2, limited to the cell width and the text
		// height.
		text = new AligningLimitedText(0, 0, font, 2, "", 2, HorizontalAlign.CENTER, VerticalAlign.CENTER, vbom);
		text.setMaxSize(cellWidth, textHeight);
		attachChild(text);

		// Centred on the cell like the backgrounds, but sized on its own, so it can be bigger or
		// smaller than the drawn cell.
		clickArea = new ClickableRectangle(-clickWidth / 2, -clickHeight / 2, clickWidth, clickHeight, vbom);
		attachChild(clickArea);
		setState(DayState.NORMAL);
	}

	private Sprite createBackground(TextureRegion region, VertexBufferObjectManager vbom) {
		// Offset by half its size, so the sprite is centred on the cell's origin.
		Sprite background = new Sprite(-region.getWidth() / 2, -region.getHeight() / 2, region, vbom);
		attachChild(background);
		return background;
	}

	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
		text.setText(dayNumber);
		active = true;
		setVisible(true);
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public void hide() {
		// hide resets neither the state nor the day number. A later setDayNumber therefore keeps
		// the old background unless setState is also called.
		active = false;
		setVisible(false);
	}

	public boolean isActive() {
		return active;
	}

	public void setState(DayState state) {
		this.state = state;
		markedBackground.setVisible(state == DayState.MARKED);
		selectedBackground.setVisible(state == DayState.SELECTED);
	}

	public DayState getState() {
		return state;
	}

	public void setOnClickListener(ClickableRectangle.OnClickListener listener) {
		clickArea.setOnClickListener(listener);
	}

	public ClickableRectangle getClickArea() {
		return clickArea;
	}
}
