/*
 * A pooled CellObject that shows one character. The constructor attaches a centred text limited to
 * part of the tile. setLetter sets the character and a random background frame, the setAlpha
 * override copies alpha onto the text, and save captures a LetterCell snapshot.
 */
package com.mobile.bizo.fiszki.snake;

import java.util.Random;

import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;

import com.mobile.bizo.fiszki.AligningLimitedText;

/**
 * A letter on the board: one of the letter-tile frames with the character drawn over it. The text
 * follows the tile's alpha, so it fades in and hides with it.
 */
public class Letter extends CellObject {

	private static final Random random = new Random();

	private final AligningLimitedText letterText;

	public Letter(TiledTextureRegion lettersTexture, TiledTextureRegion animationTexture, Font font, VertexBufferObjectManager vertexBufferObjectManager) {
		super(0, 0, 0, lettersTexture, animationTexture, vertexBufferObjectManager);

		// The text is anchored at the tile centre with centred alignment, for example at (21, 21)
		// on a 42 x 42 tile.
		letterText = new AligningLimitedText(0.5f * getWidth(), 0.5f * getHeight(), font, 10, " ", 1, HorizontalAlign.CENTER, VerticalAlign.CENTER, vertexBufferObjectManager);
		// The text is capped at 70% of the tile, which is 29.4 px on a 42 px tile.
		letterText.setMaxSize(0.7f * getWidth(), 0.7f * getHeight());
		attachChild(letterText);
	}

	/**
	 * Sets the character and picks one of the tile frames at random.
	 */
	public void setLetter(char letter) {
		letterText.setText(String.valueOf(letter));
		// The frame is uniform over [0, tileCount).
		setCurrentTileIndex(random.nextInt(getTileCount()));
	}

	public char getLetter() {
		// The character is read back from the text rather than from a field.
		return letterText.getText().charAt(0);
	}

	@Override
	public void setAlpha(float pAlpha) {
		super.setAlpha(pAlpha);
		// letterText is still null while the superclass constructor runs, so a setAlpha call made
		// from there would otherwise fail.
		if (letterText != null) {
			letterText.setAlpha(pAlpha);
		}
	}

	@Override
	public LetterCell save() {
		return new LetterCell(this);
	}

	/**
	 * Snapshot of a placed letter: its cell, active flag, tile frame and character.
	 */
	public static class LetterCell extends CellObject.Cell {
		private final char letter;

		public LetterCell(Letter letter) {
			super(letter);
			// The character is stored as a value, so the snapshot stays the same after the pooled
			// letter is reused for another one.
			this.letter = letter.getLetter();
		}

		public char getLetter() {
			return letter;
		}
	}
}
