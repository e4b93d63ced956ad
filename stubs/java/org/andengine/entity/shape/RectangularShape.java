// Stand-in for AndEngine's RectangularShape: a width x height box from the entity's top-left; rotation and
// scale centres default to the box centre. contains() takes scene coordinates.
package org.andengine.entity.shape;

import org.andengine.opengl.vbo.VertexBufferObjectManager;

public abstract class RectangularShape extends Shape implements IAreaShape {
	protected float mWidth;
	protected float mHeight;

	public RectangularShape(final float pX, final float pY, final float pWidth, final float pHeight, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pVertexBufferObjectManager);
		this.mWidth = pWidth;
		this.mHeight = pHeight;
		this.setRotationCenter(pWidth / 2, pHeight / 2);
		this.setScaleCenter(pWidth / 2, pHeight / 2);
	}

	@Override
	public float getWidth() {
		return this.mWidth;
	}

	@Override
	public float getHeight() {
		return this.mHeight;
	}

	@Override
	public float getWidthScaled() {
		return this.getWidth() * this.mScaleX;
	}

	@Override
	public float getHeightScaled() {
		return this.getHeight() * this.mScaleY;
	}

	@Override
	public void setWidth(final float pWidth) {
		this.setSize(pWidth, this.mHeight);
	}

	@Override
	public void setHeight(final float pHeight) {
		this.setSize(this.mWidth, pHeight);
	}

	/** Centres still at their default (the old box centre) follow the new size. */
	@Override
	public void setSize(final float pWidth, final float pHeight) {
		if(this.mRotationCenterX == this.mWidth / 2 && this.mRotationCenterY == this.mHeight / 2) {
			this.setRotationCenter(pWidth / 2, pHeight / 2);
		}
		if(this.mScaleCenterX == this.mWidth / 2 && this.mScaleCenterY == this.mHeight / 2) {
			this.setScaleCenter(pWidth / 2, pHeight / 2);
		}
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	@Override
	public float[] getSceneVertices() {
		final float w = this.getWidth();
		final float h = this.getHeight();
		final float[] vertices = new float[] {0, 0, w, 0, w, h, 0, h};
		this.getLocalToSceneTransformation().transform(vertices);
		return vertices;
	}

	@Override
	public boolean contains(final float pX, final float pY) {
		final float[] local = this.convertSceneToLocalCoordinates(pX, pY);
		return local[0] >= 0 && local[1] >= 0 && local[0] <= this.getWidth() && local[1] <= this.getHeight();
	}
}
