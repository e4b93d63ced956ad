/*
 * One grid cell of the snake drawn from a tiled texture; its tile is picked from its direction and
 * shifted by 4 during the death effect. SnakePartSave serves both as a serializable snapshot for
 * save()/load() and as the staged move record that Snake fills through the four-argument setCell
 * before committing it. SnakePartType decides which pool, if any, a part returns to.
 */
package com.mobile.bizo.fiszki.snake;

import java.io.Serializable;

import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class SnakePart extends AnimatedCellEntity {

	protected Direction direction;

	protected int tileIndex;

	protected SnakePartType type;

	public SnakePart(int cellX, int cellY, int layer, TiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, SnakePartType type) {
		super(cellX, cellY, CELL_SIZE, CELL_SIZE, layer, pTiledTextureRegion, pVertexBufferObjectManager);

		this.type = type;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;

		// The tile index equals the direction's index.
		tileIndex = direction.getIndex();

		setCurrentTileIndex(tileIndex);
	}

	public Direction getDirection() {
		return direction;
	}

	public SnakePartType getType() {
		return type;
	}

	public int getTileIndex() {
		return tileIndex;
	}

	public void setCell(ICellEntity cellEntity, SnakePartSave save) {
		setCell(cellEntity.getCellX(), cellEntity.getCellY(), cellEntity.getLayer(), save);
	}
	
	/**
	 * Writes the cell fields directly and records them in save, without calling the three-argument
	 * setCell; Snake applies the recorded values later through that overload.
	 */
	public void setCell(int cellX, int cellY, int layer, SnakePartSave save) {		
		this.mCellX = cellX;
		this.mCellY = cellY;
		this.layer = layer;

		save.setPosition(mCellX, mCellY);
		save.setLayer(this.layer);
	}

	protected void activateRedSnake() {
		// Shows the tile 4 past the current one; setDirection or load sets the tile back.
		setCurrentTileIndex(tileIndex + 4);
	}

	public void onDeath(int loops) {
		// Each loop fades out and then back in over 0.5 s each, so loops is the number of
		// one-second blinks; clear() removes the effect.
		this.registerEntityModifier(new LoopEntityModifier(new SequenceEntityModifier(new FadeOutModifier(0.5f), new FadeInModifier(0.5f)), loops));

		activateRedSnake();
	}

	public void clear() {
		clearEntityModifiers();
		setAlpha(1f);
	}

	public SnakePartSave save() {
		SnakePartSave save = new SnakePartSave();

		save.setPosition(getCellX(), getCellY());
		save.setLayer(getLayer());
		save.setType(type);
		save.setDirection(direction);
		save.setCurrentTile(tileIndex);

		return save;
	}

	public void load(SnakePartSave save) {
		setCell(save.getCellX(), save.getCellY(), save.getLayer());
		setDirection(save.direction);
		// Replaces the tile that setDirection chose, so a turn part's tile, which depends on two
		// directions, is restored.
		tileIndex = save.getCurrentTile();
		setCurrentTileIndex(tileIndex);
	}

	/**
	 * Snapshot of one part, also used by Snake as a staged move: recycle marks a part dropped from
	 * the body, and fromDirection is read only for turn parts.
	 */
	static public class SnakePartSave implements Serializable {
		private int cellX;

		private int cellY;

		private int layer;

		private Direction direction;

		private boolean recycle;

		private int currentTile;

		private Direction fromDirection;

		private SnakePartType type;

		public void setPosition(int X, int Y) {
			this.cellX = X;
			this.cellY = Y;
		}

		public int getCellX() {
			return cellX;
		}

		public int getCellY() {
			return cellY;
		}

		public int getLayer() {
			return layer;
		}

		public void setLayer(int layer) {
			this.layer = layer;
		}

		public Direction getDirection() {
			return direction;
		}

		public void setDirection(Direction direction) {
			this.direction = direction;
		}

		public Direction getFromDirection() {
			return fromDirection;
		}

		public void setFromDirection(Direction fromDirection) {
			this.fromDirection = fromDirection;
		}

		public boolean isRecycle() {
			return recycle;
		}

		public void setRecycle(boolean recycle) {
			this.recycle = recycle;
		}

		public int getCurrentTile() {
			return currentTile;
		}

		public void setCurrentTile(int currentTile) {
			this.currentTile = currentTile;
		}

		public SnakePartType getType() {
			return type;
		}

		public void setType(SnakePartType type) {
			this.type = type;
		}

	}

	static public enum SnakePartType {
		HEAD, BODY, TAIL, TURN, LOWER_TUNNEL, UPPER_TUNNEL,
	}
}
