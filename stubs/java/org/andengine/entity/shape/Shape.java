// Stand-in for AndEngine's Shape: an Entity with an outline (see getSceneVertices) used for touch hits and
// collisions (separating-axis test on the scene-space outlines). Shader and blend settings are only kept.
package org.andengine.entity.shape;

import org.andengine.entity.Entity;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public abstract class Shape extends Entity implements IShape {
	private final VertexBufferObjectManager mVertexBufferObjectManager;
	private ShaderProgram mShaderProgram;

	public Shape(final float pX, final float pY, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY);
		this.mVertexBufferObjectManager = pVertexBufferObjectManager;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mVertexBufferObjectManager;
	}

	public ShaderProgram getShaderProgram() {
		return this.mShaderProgram;
	}

	public void setShaderProgram(final ShaderProgram pShaderProgram) {
		this.mShaderProgram = pShaderProgram;
	}

	/**
	 * This stub drops both blend factors. AndEngine's Shape stores them as the source and
	 * destination blend function it applies when drawing.
	 */
	public void setBlendFunction(final int pBlendFunctionSource, final int pBlendFunctionDestination) {
	}

	@Override
	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		return false;
	}

	@Override
	public boolean contains(final float pX, final float pY) {
		return false;
	}

	/** Without an outline of its own a shape is its origin point. */
	@Override
	public float[] getSceneVertices() {
		return this.convertLocalToSceneCoordinates(0, 0);
	}

	@Override
	public boolean collidesWith(final IShape pOtherShape) {
		final float[] a = this.getSceneVertices();
		final float[] b = pOtherShape.getSceneVertices();
		return !Shape.hasSeparatingAxis(a, b) && !Shape.hasSeparatingAxis(b, a);
	}

	/** True when one edge normal of pA separates the two convex outlines (touching counts as colliding). */
	private static boolean hasSeparatingAxis(final float[] pA, final float[] pB) {
		final int n = pA.length / 2;
		for(int i = 0; i < n; i++) {
			final int j = (i + 1) % n;
			final float nx = pA[2 * j + 1] - pA[2 * i + 1];
			final float ny = pA[2 * i] - pA[2 * j];
			float minA = Float.MAX_VALUE, maxA = -Float.MAX_VALUE, minB = Float.MAX_VALUE, maxB = -Float.MAX_VALUE;
			for(int k = 0; k < pA.length; k += 2) {
				final float p = pA[k] * nx + pA[k + 1] * ny;
				minA = Math.min(minA, p);
				maxA = Math.max(maxA, p);
			}
			for(int k = 0; k < pB.length; k += 2) {
				final float p = pB[k] * nx + pB[k + 1] * ny;
				minB = Math.min(minB, p);
				maxB = Math.max(maxB, p);
			}
			if(maxA < minB || maxB < minA) {
				return true;
			}
		}
		return false;
	}
}
