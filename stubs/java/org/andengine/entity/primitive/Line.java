// Stand-in for AndEngine's Line: from (x, y) to (x2, y2) in parent coordinates; its outline is the segment.
package org.andengine.entity.primitive;

import org.andengine.entity.shape.Shape;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Line extends Shape {
	private float mX2;
	private float mY2;

	/**
	 * The pLineWidth argument is ignored in this stub, while AndEngine's Line keeps it as its line
	 * width for drawing.
	 */
	public Line(final float pX1, final float pY1, final float pX2, final float pY2, final float pLineWidth, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX1, pY1, pVertexBufferObjectManager);
		this.mX2 = pX2;
		this.mY2 = pY2;
	}

	@Override
	public void setPosition(final float pX, final float pY) {
		this.mX2 += pX - this.mX;
		this.mY2 += pY - this.mY;
		super.setPosition(pX, pY);
	}

	public void setPosition(final float pX1, final float pY1, final float pX2, final float pY2) {
		super.setPosition(pX1, pY1);
		this.mX2 = pX2;
		this.mY2 = pY2;
	}

	@Override
	public float[] getSceneVertices() {
		final float[] vertices = new float[] {0, 0, this.mX2 - this.mX, this.mY2 - this.mY};
		this.getLocalToSceneTransformation().transform(vertices);
		return vertices;
	}

	@Override
	public boolean contains(final float pX, final float pY) {
		return false;
	}
}
