/*
 * Head part whose frame depends on both its direction and its look. setDirection recomputes the
 * frame from the two, and setHeadType reapplies it for the current direction.
 */
package com.mobile.bizo.fiszki.snake;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * The snake's head. Its strip holds 8 frames per look (4 directions, then their red copies), so
 * the frame is 8 * look + direction index.
 */
public class SnakeHead extends SnakePart {

	private static final int FRAMES_PER_TYPE = 8;

	private SnakeHeadType headType = SnakeHeadType.NORMAL;

	public SnakeHead(int cellX, int cellY, int layer, TiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, SnakePartType type) {
		super(cellX, cellY, layer, pTiledTextureRegion, pVertexBufferObjectManager, type);
	}

	@Override
	public void setDirection(Direction direction) {
		super.setDirection(direction);
		// BEFORE_EATING (ordinal 1) facing DOWN (index 2) gives frame 8 * 1 + 2 = 10.
		tileIndex = FRAMES_PER_TYPE * headType.ordinal() + direction.getIndex();
		setCurrentTileIndex(tileIndex);
	}

	public void setHeadType(SnakeHeadType headType) {
		this.headType = headType;
		// Before any direction is set only the look is stored, and the frame changes on the first
		// setDirection.
		if (direction != null) {
			setDirection(direction);
		}
	}

	public static enum SnakeHeadType {
		/**
		 * The declaration order sets each look's block of 8 frames, so reordering the constants
		 * shifts which frames are shown.
		 */
		NORMAL, BEFORE_EATING, UPPER_TUNNEL_ENTER, LOWER_TUNNEL_ENTER, UPPER_TUNNEL_EXIT, LOWER_TUNNEL_EXIT
	}
}
