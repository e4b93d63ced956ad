/*
 * Body part drawn at a bend, which picks its tile from the pair of directions it joins.
 */
package com.mobile.bizo.fiszki.snake;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class SnakeTurnPart extends SnakePart {

	public SnakeTurnPart(int cellX, int cellY, int layer, TiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, SnakePartType type) {
		super(cellX, cellY, layer, pTiledTextureRegion, pVertexBufferObjectManager, type);
	}

	/**
	 * Sums the two direction values: 1, 3, 4 and 6 select tiles 0, 1, 3 and 2, and any other sum
	 * keeps the previous tileIndex.
	 */
	public void setDirection(Direction fromDirection, Direction direction) {
		this.direction = direction;

		int directionValue = fromDirection.getValue() + direction.getValue();

		switch (directionValue) {
			case 3:
				tileIndex = 1;
				break;
			case 4:
				tileIndex = 3;
				break;
			case 6:
				tileIndex = 2;
				break;
			case 1:
				tileIndex = 0;
				break;
		}

		setCurrentTileIndex(tileIndex);
	}
}
