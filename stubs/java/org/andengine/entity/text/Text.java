// Stand-in for AndEngine's Text: keeps its string; width is the widest line (or the auto-wrap width when wrapping),
// height is lines x the font's line height. As in the engine, setText stores the text and its size first and then
// throws OutOfCharactersException when more than the maximum of non-whitespace characters would be drawn.
package org.andengine.entity.text;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.shape.RectangularShape;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Text extends RectangularShape {
	protected final IFont mFont;
	protected final int mCharactersMaximum;
	protected CharSequence mText;
	protected AutoWrap mAutoWrap = AutoWrap.NONE;
	protected float mAutoWrapWidth;
	protected final List<CharSequence> mLines = new ArrayList<CharSequence>();

	public Text(final float pX, final float pY, final IFont pFont, final CharSequence pText, final int pCharactersMaximum, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, 0, 0, pVertexBufferObjectManager);
		this.mFont = pFont;
		this.mCharactersMaximum = pCharactersMaximum;
		this.setText(pText);
	}

	public CharSequence getText() {
		return this.mText;
	}

	public void setText(final CharSequence pText) throws OutOfCharactersException {
		this.mText = pText;
		this.mLines.clear();
		for(final String line : pText.toString().split("\n", -1)) {
			if(this.mAutoWrap == AutoWrap.NONE) {
				this.mLines.add(line);
			} else {
				// Every mode other than AutoWrap.NONE wraps only at spaces in this stub, whereas
				// AndEngine's LETTERS and CJK modes can also break a line between characters.
				this.wrapWords(line);
			}
		}
		float widest = 0;
		for(final CharSequence line : this.mLines) {
			widest = Math.max(widest, this.measure(line));
		}
		final float width = this.mAutoWrap == AutoWrap.NONE ? widest : this.mAutoWrapWidth;
		this.setSize(width, this.mLines.size() * this.mFont.getLineHeight());

		int characters = 0;
		for(int i = 0; i < pText.length(); i++) {
			if(!Character.isWhitespace(pText.charAt(i))) {
				characters++;
			}
		}
		if(characters > this.mCharactersMaximum) {
			throw new OutOfCharactersException(characters + " characters to draw, at most " + this.mCharactersMaximum + " allowed");
		}
	}

	private void wrapWords(final String pLine) {
		final StringBuilder current = new StringBuilder();
		for(final String word : pLine.split(" ")) {
			if(word.length() == 0) {
				continue;
			}
			if(current.length() > 0 && this.measure(current + " " + word) > this.mAutoWrapWidth) {
				this.mLines.add(current.toString());
				current.setLength(0);
			}
			if(current.length() > 0) {
				current.append(' ');
			}
			current.append(word);
		}
		this.mLines.add(current.toString());
	}

	private float measure(final CharSequence pText) {
		float width = 0;
		for(int i = 0; i < pText.length(); i++) {
			width += this.mFont.getAdvance(pText.charAt(i));
		}
		return width;
	}

	public void setAutoWrap(final AutoWrap pAutoWrap) {
		if(this.mAutoWrap != pAutoWrap) {
			this.mAutoWrap = pAutoWrap;
			this.setText(this.mText);
		}
	}

	public void setAutoWrapWidth(final float pAutoWrapWidth) {
		if(this.mAutoWrapWidth != pAutoWrapWidth) {
			this.mAutoWrapWidth = pAutoWrapWidth;
			this.setText(this.mText);
		}
	}

	public static class OutOfCharactersException extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		public OutOfCharactersException(final String pMessage) {
			super(pMessage);
		}
	}
}
