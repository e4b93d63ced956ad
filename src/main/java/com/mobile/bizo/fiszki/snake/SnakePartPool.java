/*
 * Keeps reusable SnakePart sprites of one type. Every new part is built from the one texture
 * region, VBO manager and type the pool was given. A part handed back is cleared and then removed
 * from its parent before the pool stores it, so a part taken out again starts unattached.
 */
package com.mobile.bizo.fiszki.snake;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.pool.GenericPool;

/**
 * Pool of snake parts of one type. A recycled part loses its death blink and is taken off the
 * board; Snake attaches it again when it places it.
 */
public class SnakePartPool extends GenericPool<SnakePart> {

	private final TiledTextureRegion textureRegion;
	private final VertexBufferObjectManager vboManager;
	private final SnakePart.SnakePartType type;

	public SnakePartPool(TiledTextureRegion textureRegion, VertexBufferObjectManager vboManager, SnakePart.SnakePartType type) {
		this.textureRegion = textureRegion;
		this.vboManager = vboManager;
		this.type = type;
	}

	@Override
	protected SnakePart onAllocatePoolItem() {
		return new SnakePart(0, 0, 0, textureRegion, vboManager, type);
	}

	@Override
	protected void onHandleRecycleItem(SnakePart part) {
		part.clear();
		part.detachSelf();
	}
}
