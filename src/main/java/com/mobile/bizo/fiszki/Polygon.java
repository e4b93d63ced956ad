/*
 * Stores the given x and y arrays interleaved as x0, y0, x1, y1 and so on. When scene vertices are
 * asked for, it copies them and maps the copy through the local-to-scene transformation, so the
 * stored local values stay untouched.
 */
package com.mobile.bizo.fiszki;

import org.andengine.entity.shape.Shape;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Filled convex polygon in one colour; vertices are local to (x, y) and given in order around it.
 */
public class Polygon extends Shape {
	private final float[] vertices;

	public Polygon(float x, float y, float[] verticesX, float[] verticesY, VertexBufferObjectManager vbom) {
		super(x, y, vbom);
		// verticesY must be at least as long as verticesX, and any extra entries in it are
		// ignored.
		vertices = new float[verticesX.length * 2];
		for (int i = 0; i < verticesX.length; i++) {
			vertices[2 * i] = verticesX[i];
			vertices[2 * i + 1] = verticesY[i];
		}
	}

	@Override
	public float[] getSceneVertices() {
		float[] result = vertices.clone();
		getLocalToSceneTransformation().transform(result);
		return result;
	}
}
