/*
 * A game tile for a menu: an icon area sits above a name strip, with a thin progress bar along the
 * bottom, a lock badge, a translucent grey veil for the blocked-on-repetitions state and a click
 * area. The second constructor builds and attaches every child in draw order, and the first
 * delegates to it and then applies colors. Each lock or blocked flag is stored together with the
 * visibility of its overlay, so the two stay in step. The progress bar stays hidden until
 * showProgress is called.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.ClickableRectangle;

import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class GameEntity extends Entity {
	
	/**
	 * Fraction of the whole tile height given to the progress bar; with iconH 100 and nameH 40 the
	 * bar is 8.4 tall and starts at y 131.6.
	 */
	private static final float PROGRESS_HEIGHT_PART = 0.06f;

	private boolean locked;
	
	private boolean blockedOnRepetitions;

	private Rectangle nameRectangle;
	private Rectangle iconRectangle;
	private AligningLimitedText nameText;
	
	private ClickableRectangle clickArea;
	
	private Rectangle whenBlockedOnRepetitionsRectangle;
	private Rectangle progressBackgroundRectangle;
	private Rectangle progressRectangle;
	private Sprite icon;
	private Sprite lockedIcon;
	
	private float width, height;
	
	private int wordsLearntCountToUnlock;
	
	private boolean isCasualGame;
	
	public GameEntity(float x, float y, float width, float iconH, float nameH, 
			TextureRegion iconTexture, TextureRegion lockedIconTexture, Font font, 
			String name, Color colorIcon, Color colorText, 
			Color progressColor, Color progressBackgroundColor,
			VertexBufferObjectManager vertexBufferObjectManager, ClickableRectangle.OnClickListener clickListener) {
		this(x, y, width, iconH, nameH, iconTexture, lockedIconTexture, font, name, vertexBufferObjectManager, clickListener);
		setColor(colorIcon, colorText);
		setProgressColor(progressColor, progressBackgroundColor);
	}
	
	/**
	 * Children are attached from back to front, so later ones draw over earlier ones: the grey
	 * veil covers icon and name, and the click area is attached last.
	 */
	public GameEntity(float x, float y, float width, float iconH, float nameH, 
			TextureRegion iconTexture, TextureRegion lockedIconTexture, Font font, 
			String name, VertexBufferObjectManager vertexBufferObjectManager, ClickableRectangle.OnClickListener clickListener) {
		super(x, y);
		
		this.width = width;
		height = iconH + nameH;
		
		iconRectangle = new Rectangle(0, 0, width, iconH, vertexBufferObjectManager);
		attachChild(iconRectangle);
		// Centres the icon inside the icon area; with width 200 and a 64-wide texture, x is (200 -
		// 64) / 2 = 68.
		icon = new Sprite((width - iconTexture.getWidth()) / 2, (iconH - iconTexture.getHeight()) / 2, iconTexture, vertexBufferObjectManager);
		attachChild(icon);
		// Centres the lock badge on the point at 85% of the tile width and 85% of the icon height,
		// which puts it toward the lower right of the icon area.
		lockedIcon = new Sprite(0.85f * width - lockedIconTexture.getWidth() / 2, 0.85f * iconH - lockedIconTexture.getHeight() / 2, lockedIconTexture, vertexBufferObjectManager);
		attachChild(lockedIcon);
		
		nameRectangle = new Rectangle(0, iconH, width, nameH, vertexBufferObjectManager);
		attachChild(nameRectangle);
		nameText = new AligningLimitedText(width / 2, iconH + nameH / 2, font, 2.0f, "", 
				50, HorizontalAlign.CENTER, VerticalAlign.CENTER, vertexBufferObjectManager);
		// Caps the name at 80% of the tile width and half the strip height; the text is anchored
		// at the strip centre set just above.
		nameText.setMaxSize(0.8f * width, 0.5f * nameH);
		attachChild(nameText);
		nameText.setText(name);
		
		// The bar is laid over the bottom of the whole tile, so it overlaps the lower edge of the
		// name strip rather than sitting below it.
		progressBackgroundRectangle = new Rectangle(0, height * (1 - PROGRESS_HEIGHT_PART), width, height * PROGRESS_HEIGHT_PART, vertexBufferObjectManager);		
		attachChild(progressBackgroundRectangle);
		// Starts at full background size; showProgress later narrows only its width.
		progressRectangle = new Rectangle(progressBackgroundRectangle.getX(), progressBackgroundRectangle.getY(), 
				progressBackgroundRectangle.getWidth(), progressBackgroundRectangle.getHeight(), vertexBufferObjectManager);
		attachChild(progressRectangle);
		hideProgress();
		
		whenBlockedOnRepetitionsRectangle = new Rectangle(0, 0, width, iconH + nameH, vertexBufferObjectManager);		
		whenBlockedOnRepetitionsRectangle.setColor(0.3f, 0.3f, 0.3f, 0.4f);
		attachChild(whenBlockedOnRepetitionsRectangle);
		
		clickArea = new ClickableRectangle(0, 0, width, iconH + nameH, vertexBufferObjectManager, 
				clickListener);
		attachChild(clickArea);
		
		// Calling both setters, rather than relying on the false field defaults, also hides the
		// lock badge and the veil, which start out visible when attached.
		setLocked(false);
		setBlockedOnRepetitions(false);
	}
	
	public void setColor(Color colorIcon, Color colorText) {
		iconRectangle.setColor(colorIcon);
		nameRectangle.setColor(colorText);
	}
	
	public boolean isCasualGame() {
		return isCasualGame;
	}

	public void setCasualGame(boolean isCasualGame) {
		this.isCasualGame = isCasualGame;
	}

	/**
	 * Returns the width passed in; the height is iconH + nameH.
	 */
	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
	
	public ClickableRectangle getClickArea() {
		return clickArea;
	}
	
	public void setActionDownRequiredToClick(boolean value) {
		clickArea.setActionDownRequiredToClick(value);
	}

	public int getWordsLearntCountToUnlock() {
		return wordsLearntCountToUnlock;
	}

	public void setWordsLearntCountToUnlock(int wordsLearntCountToUnlock) {
		this.wordsLearntCountToUnlock = wordsLearntCountToUnlock;
	}

	public void setOnClickListener(ClickableRectangle.OnClickListener clickListener) {
		clickArea.setOnClickListener(clickListener);
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean isLocked) {
		this.locked = isLocked;
		lockedIcon.setVisible(isLocked);
	}
	
	public boolean isBlockedOnRepetitions() {
		return blockedOnRepetitions;
	}

	public void setBlockedOnRepetitions(boolean isBlockedOnRepetitions) {
		this.blockedOnRepetitions = isBlockedOnRepetitions;
		whenBlockedOnRepetitionsRectangle.setVisible(isBlockedOnRepetitions);
	}

	/**
	 * value is a fraction of the bar width, e.g. 0.25 on a 200-wide tile gives a 50-wide fill. It
	 * is not clamped, so values outside 0..1 give a fill that is negative or longer than the
	 * background.
	 */
	public void showProgress(float value) {
		progressRectangle.setWidth(value * progressBackgroundRectangle.getWidth());
		progressBackgroundRectangle.setVisible(true);
		progressRectangle.setVisible(true);
	}
	
	public void hideProgress() {
		progressBackgroundRectangle.setVisible(false);
		progressRectangle.setVisible(false);
	}
	
	public void setProgressColor(Color progressColor, Color backgroundColor) {
		progressRectangle.setColor(progressColor);
		progressBackgroundRectangle.setColor(backgroundColor);
	}
}
