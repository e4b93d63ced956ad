/*
 * A fixed 604×39 transparent row for a scrollable list that shows a word pair. Two line sprites
 * sit under each half of the row, at 25% and 75% of its height. The row also holds two text
 * entities, which it borrows from a shared pool only while it is visible. setWord stores the
 * strings and pushes them into any texts currently held. onVisibilityChanged obtains, positions
 * and attaches the texts when the row becomes visible, and detaches and recycles them otherwise,
 * so the stored strings outlive the texts.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.ScrollableList;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

public class LearnHistoryListItem extends Rectangle implements ScrollableList.ScrollableListElement {

	private static final float HEIGHT = 39.0f;
	private static final float WIDTH = 604.0f;
	/**
	 * Left edge of the right-hand line sprites inside the 604-wide row.
	 */
	private static final float RIGHT_LINE_X = 316.0f;
	/**
	 * Line y positions as fractions of HEIGHT: 0.25 × 39 = 9.75 and 0.75 × 39 = 29.25.
	 */
	private static final float UPPER_LINE_HEIGHT_PERCENTAGE = 0.25f;
	private static final float LOWER_LINE_HEIGHT_PERCENTAGE = 0.75f;

	private Sprite leftUpperLine;
	private Sprite leftLowerLine;
	private Sprite rightUpperLine;
	private Sprite rightLowerLine;

	private AligningLimitedText leftText;
	private AligningLimitedText rightText;
	/**
	 * Kept apart from the texts so a row can take words while it holds no pooled text;
	 * onVisibilityChanged copies them in later.
	 */
	private String leftTextStr;
	private String rightTextStr;

	private LearnHistoryMenu.TextsPool textsPool;

	private boolean hidden;

	private MainActivity mainActivity;

	public LearnHistoryListItem(TextureRegion leftLine, TextureRegion rightLine, VertexBufferObjectManager vbom, Font titleFont, LearnHistoryMenu.TextsPool textsPool, MainActivity mainActivity) {
		super(0, 0, WIDTH, HEIGHT, vbom);

		// Only the children should show; the row rectangle itself is drawn fully transparent.
		setColor(Color.TRANSPARENT);

		this.textsPool = textsPool;
		this.mainActivity = mainActivity;

		leftUpperLine = new Sprite(0, UPPER_LINE_HEIGHT_PERCENTAGE * HEIGHT, leftLine, vbom);
		attachChild(leftUpperLine);
		leftLowerLine = new Sprite(0, LOWER_LINE_HEIGHT_PERCENTAGE * HEIGHT, leftLine, vbom);
		attachChild(leftLowerLine);

		rightUpperLine = new Sprite(RIGHT_LINE_X, UPPER_LINE_HEIGHT_PERCENTAGE * HEIGHT, rightLine, vbom);
		attachChild(rightUpperLine);
		rightLowerLine = new Sprite(RIGHT_LINE_X, LOWER_LINE_HEIGHT_PERCENTAGE * HEIGHT, rightLine, vbom);
		attachChild(rightLowerLine);
		
		// Empty rather than null, so setText in onVisibilityChanged gets a string even if setWord
		// was never called.
		leftTextStr = "";
		rightTextStr = "";
	}

	public void setWord(String left, String right) {
		this.leftTextStr = left;
		this.rightTextStr = right;
		
		// Texts are null while the row is not visible; the stored strings are applied once texts
		// are obtained.
		if(leftText != null) leftText.setText(left);
		if(rightText != null) rightText.setText(right);
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public void setHidden(boolean hidden) {
		// The engine visibility and the flag the list reads through isHidden are always set
		// together.
		setVisible(!hidden);
		this.hidden = hidden;
	}

	@Override
	public float getHeight() {
		return HEIGHT;
	}

	@Override
	public float getWidth() {
		return WIDTH;
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		if (visible) {
			// Texts already held are reused, so a repeated visible call takes nothing more from
			// the pool.
			if (leftText == null) leftText = textsPool.obtainPoolItem();
			if (rightText == null) rightText = textsPool.obtainPoolItem();

			// Centred over the left line, e.g. a 300-wide line gives x = 150, y = 19.5; the text
			// may use 90% of the line width and 80% of the row height (31.2).
			leftText.setConstantPos(leftLowerLine.getWidth() / 2, HEIGHT / 2);
			leftText.setMaxSize(leftLowerLine.getWidth() * 0.9f, HEIGHT * 0.8f);
			leftText.setColor(Color.WHITE);
			leftText.setText(leftTextStr);
			// Attaches only when not already a child, so repeated visible calls don't attach
			// twice.
			if(leftText.getParent() != this) attachChild(leftText);

			// Centred over the right line, measured from the right edge: with a 288-wide line, 604
			// − 144 = 460.
			rightText.setConstantPos(WIDTH - rightLowerLine.getWidth() / 2, HEIGHT / 2);
			rightText.setMaxSize(rightLowerLine.getWidth() * 0.9f, HEIGHT * 0.8f);
			rightText.setColor(0.21f, 0.29f, 0.64f);
			rightText.setText(rightTextStr);
			if(rightText.getParent() != this) attachChild(rightText);
		} else {
			if(leftText != null) {
				// Detached before recycling so the pooled text has no parent when another row
				// attaches it. Nulling the field lets the next visible call obtain a new one.
				leftText.detachSelf();
				textsPool.recyclePoolItem(leftText);
				leftText = null;
			}
			if(rightText != null) {
				rightText.detachSelf();
				textsPool.recyclePoolItem(rightText);
				rightText = null;
			}
		}
	}
}
