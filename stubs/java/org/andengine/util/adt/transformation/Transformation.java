// Stand-in for AndEngine's Transformation: a 2D affine matrix (x' = a*x + c*y + tx, y' = b*x + d*y + ty).
package org.andengine.util.adt.transformation;

public class Transformation {
	private float a = 1, b, c, d = 1, tx, ty;

	public Transformation setToIdentity() {
		this.a = 1; this.b = 0; this.c = 0; this.d = 1; this.tx = 0; this.ty = 0;
		return this;
	}

	public Transformation postTranslate(final float pX, final float pY) {
		this.tx += pX;
		this.ty += pY;
		return this;
	}

	public Transformation postScale(final float pScaleX, final float pScaleY) {
		this.a *= pScaleX; this.c *= pScaleX; this.tx *= pScaleX;
		this.b *= pScaleY; this.d *= pScaleY; this.ty *= pScaleY;
		return this;
	}

	public Transformation postRotate(final float pDegrees) {
		final double rad = Math.toRadians(pDegrees);
		final float sin = (float) Math.sin(rad);
		final float cos = (float) Math.cos(rad);
		return this.postConcat(cos, sin, -sin, cos, 0, 0);
	}

	public Transformation postConcat(final Transformation pT) {
		return this.postConcat(pT.a, pT.b, pT.c, pT.d, pT.tx, pT.ty);
	}

	/** Applies (a2..ty2) after this transformation. */
	private Transformation postConcat(final float a2, final float b2, final float c2, final float d2, final float tx2, final float ty2) {
		final float na = a2 * this.a + c2 * this.b;
		final float nb = b2 * this.a + d2 * this.b;
		final float nc = a2 * this.c + c2 * this.d;
		final float nd = b2 * this.c + d2 * this.d;
		final float ntx = a2 * this.tx + c2 * this.ty + tx2;
		final float nty = b2 * this.tx + d2 * this.ty + ty2;
		this.a = na; this.b = nb; this.c = nc; this.d = nd; this.tx = ntx; this.ty = nty;
		return this;
	}

	public Transformation invert() {
		final float det = this.a * this.d - this.b * this.c;
		final float na = this.d / det, nb = -this.b / det, nc = -this.c / det, nd = this.a / det;
		final float ntx = -(na * this.tx + nc * this.ty);
		final float nty = -(nb * this.tx + nd * this.ty);
		this.a = na; this.b = nb; this.c = nc; this.d = nd; this.tx = ntx; this.ty = nty;
		return this;
	}

	public void transform(final float[] pVertices) {
		for(int i = 0; i + 1 < pVertices.length; i += 2) {
			final float x = pVertices[i];
			final float y = pVertices[i + 1];
			pVertices[i] = this.a * x + this.c * y + this.tx;
			pVertices[i + 1] = this.b * x + this.d * y + this.ty;
		}
	}
}
