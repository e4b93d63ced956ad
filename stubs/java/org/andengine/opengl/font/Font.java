// Stand-in for AndEngine's Font: glyph advances measured with android.graphics.Paint on the asset's typeface,
// or fixed metrics (0.55 x size per glyph, 1.2 x size per line) where Paint measures nothing useful.
package org.andengine.opengl.font;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font implements IFont {
	private final FontManager mFontManager;
	private final Paint mPaint;
	private final float mSize;
	private final boolean mPaintMeasures;

	public Font(final FontManager pFontManager, final Typeface pTypeface, final float pSize, final boolean pAntiAlias, final int pColorARGBPackedInt) {
		this.mFontManager = pFontManager;
		this.mSize = pSize;
		this.mPaint = new Paint();
		this.mPaint.setTypeface(pTypeface);
		this.mPaint.setTextSize(pSize);
		this.mPaint.setAntiAlias(pAntiAlias);
		this.mPaint.setColor(pColorARGBPackedInt);
		final float w = this.mPaint.measureText("W");
		this.mPaintMeasures = w > pSize * 0.2f && w < pSize * 2f;
	}

	@Override
	public float getLineHeight() {
		if(this.mPaintMeasures) {
			final Paint.FontMetrics metrics = this.mPaint.getFontMetrics();
			final float height = metrics.descent - metrics.ascent;
			if(height > 0) {
				return height;
			}
		}
		return this.mSize * 1.2f;
	}

	@Override
	public float getAdvance(final char pCharacter) {
		if(this.mPaintMeasures) {
			return this.mPaint.measureText(String.valueOf(pCharacter));
		}
		// Fixed fallback metrics that the engine's Font does not have, since it always measures
		// glyphs with Paint.
		return Character.isWhitespace(pCharacter) ? this.mSize * 0.3f : this.mSize * 0.55f;
	}

	/**
	 * Does nothing here, whereas the engine's Font renders these letters into its texture.
	 */
	@Override
	public void prepareLetters(final char... pCharacters) {
	}

	@Override
	public void load() {
		if(this.mFontManager != null) {
			this.mFontManager.loadFont(this);
		}
	}
}
