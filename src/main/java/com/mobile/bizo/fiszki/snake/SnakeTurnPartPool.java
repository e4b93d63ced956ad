/*
 * Keeps reusable SnakeTurnPart sprites of one type. Every new part is built from the one texture
 * region, VBO manager and type the pool was given. A part handed back is cleared and then removed
 * from its parent before the pool stores it, so a part taken out again starts unattached.
 */
package com.mobile.bizo.fiszki.snake;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.pool.GenericPool;

/**
 * Pool of turn parts. A recycled part loses its death blink and is taken off the board; Snake
 * attaches it again when it places it.
 */
public class SnakeTurnPartPool extends GenericPool<SnakeTurnPart> {

	private final TiledTextureRegion textureRegion;
	private final VertexBufferObjectManager vboManager;
	private final SnakePart.SnakePartType type;

	public SnakeTurnPartPool(TiledTextureRegion textureRegion, VertexBufferObjectManager vboManager, SnakePart.SnakePartType type) {
		this.textureRegion = textureRegion;
		this.vboManager = vboManager;
		this.type = type;
	}

	@Override
	protected SnakeTurnPart onAllocatePoolItem() {
		return new SnakeTurnPart(0, 0, 0, textureRegion, vboManager, type);
	}

	@Override
	protected void onHandleRecycleItem(SnakeTurnPart part) {
		part.clear();
		part.detachSelf();
	}
}
