/*
 * A grid object that sits on one layer and cell and can appear with a fade-in animation. setCell
 * marks it active and moves it, either at once at full opacity or invisibly while an overlay
 * animation plays once, each frame raising the object's alpha. hide, hide(FreeCells) and hideLater
 * deactivate it; the last two also return its cell to a FreeCells registry. Cell and save()
 * capture layer, position, active flag and tile index as a serializable snapshot.
 */
package com.mobile.bizo.fiszki.snake;

import java.io.Serializable;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.math.MathUtils;

public class CellObject extends AnimatedCellEntity implements SnakeConstants {
	private static final long ANIMATION_DURATION_MS = 1000;
	
	protected AnimatedSprite animation;
	
	protected boolean active;
	
	public CellObject(int x, int y, int width, int height, int layer, TiledTextureRegion currentTexture, TiledTextureRegion animationTexture, VertexBufferObjectManager vertexBufferObjectManager) {
		super(x, y, width, height, layer, currentTexture, vertexBufferObjectManager);
		
		if(animationTexture != null) {
			// The overlay matches the object's size; without an animation texture it stays null,
			// so only setCell calls with animate false can be used.
			animation = new AnimatedSprite(0, 0, getWidth(), getHeight(), animationTexture, vertexBufferObjectManager);
			animation.setVisible(false);
			
			attachChild(animation);
		}
	}
	
	public CellObject(int x, int y, int layer, TiledTextureRegion currentTexture, TiledTextureRegion animationTexture, VertexBufferObjectManager vertexBufferObjectManager) {
		this(x, y, CELL_SIZE, CELL_SIZE, layer, currentTexture, animationTexture, vertexBufferObjectManager);
	}
	
	public void setCell(ICellEntity entity, boolean animate) {
		setCell(
			entity.getCellX(),
			entity.getCellY(),
			entity.getLayer(),
			animate
		);
	}
	
	public synchronized void setCell(int x, int y, int layer, boolean animate) {
		active = true;
		
		// Drops pending handlers such as a hideLater timer, so a scheduled hide cannot free or
		// hide the object in its new cell.
		clearUpdateHandlers();
		
		if(!animate) {
			super.setCell(x, y, layer);
			setAlpha(1);
		}
		else {
			// Alpha 0 before moving keeps the object from showing in the new cell before the fade
			// begins.
			setAlpha(0);
			
			super.setCell(x, y, layer);
			
			animation.setCurrentTileIndex(0);
			animation.setVisible(true);
			
			// Splits one second over all tiles, for example 100 ms each for 10 tiles; false plays
			// once.
			animation.animate(ANIMATION_DURATION_MS / animation.getTileCount(), false, new AnimatedSprite.IAnimationListener() {
				
				@Override
				public void onAnimationStarted(AnimatedSprite sprite, int loopCount) {
					//nothing to do
				}
				
				@Override
				public void onAnimationLoopFinished(AnimatedSprite sprite, int remainingLoopCount, int initialLoopCount) {
					//no looping
				}
				
				@Override
				public void onAnimationFrameChanged(AnimatedSprite sprite, int oldFrameIndex, int newFrameIndex) {
					CellObject.this.onAnimationFrameChanged(sprite, oldFrameIndex, newFrameIndex);
				}
				
				@Override
				public void onAnimationFinished(AnimatedSprite sprite) {
					//nothing to do
				}
			});
		}
	}
	
	protected void onAnimationFrameChanged(AnimatedSprite animation, int previousState, int newState) {
		// Alpha stays 0 for the first fifth of the frames, then rises by 0.25 per frame, clamped
		// to [0, 1]: with 10 tiles, frames 2 to 6 give 0, 0.25, 0.5, 0.75 and 1.
		setAlpha(
			MathUtils.bringToBounds(
				0f,
				1f,
				(newState - animation.getTileCount() / 5) * 0.25f
			)
		);
	}
	
	public boolean isActive() {
		return active;
	}
	
	public synchronized void hide() {
		active = false;
		
		if(animation != null) {
			// Stopping on tile 0 keeps further frame changes from raising alpha again.
			animation.stopAnimation(0);
			animation.setVisible(false);
		}
		
		setAlpha(0);
	}
	
	public synchronized void show() {
		// Makes the object visible at its current cell without touching FreeCells or pending
		// handlers.
		setAlpha(1);
		
		active = true;
	}
	
	public synchronized void hide(FreeCells freeCells) {
		// The active check keeps the cell from being marked free twice.
		if(isActive()) {
			freeCells.setFree(getLayer(), getCellX(), getCellY());
			hide();
		}
	}


	public void hideLater(float delay, final FreeCells freeCells) {
		// The timer is registered on this entity, so setCell's clearUpdateHandlers cancels it.
		registerUpdateHandler(new TimerHandler(delay, new ITimerCallback() {
			
			@Override
			public void onTimePassed(TimerHandler timerHandler) {
				hide(freeCells);
			}
		}));
	}
	
	/**
	 * Snapshot of one object: layer, x and y are fixed, while the active flag and tile index are
	 * set afterwards.
	 */
	public static class Cell implements Serializable {
		final int layer;
		final int x;
		final int y;
		
		private boolean active;
		private int currentTile;

		public Cell(int layer, int x, int y) {
			super();
			this.layer = layer;
			this.x = x;
			this.y = y;
		}
		
		public Cell(CellObject object) {
			this(object.getLayer(), object.getCellX(), object.getCellY());
			
			active = object.isActive();
			currentTile = object.getCurrentTileIndex();
		}

		public boolean isActive() {
			return active;
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public boolean isInSameCell(ICellEntity entity) {
			// Matches only when the layer and both coordinates are equal.
			return entity.getLayer() == layer && entity.getCellX() == x && entity.getCellY() == y;
		}

		public int getCurrentTile() {
			return currentTile;
		}

		public void setCurrentTile(int currentTile) {
			this.currentTile = currentTile;
		}
		
	}

	/**
	 * Builds the same snapshot as the Cell(CellObject) constructor.
	 */
	public Cell save() {
		Cell cell = new Cell(getLayer(), getCellX(), getCellY());

		cell.setActive(isActive());
		cell.setCurrentTile(getCurrentTileIndex());
		
		return cell;
	}
	
}
