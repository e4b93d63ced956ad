/*
 * Models a grid snake as a head, a list of pooled body parts and a tail, each attached to one of
 * the layer entities and tracked in a shared FreeCells grid. Each move() first stages new cells in
 * updatedParts, one SnakePartSave per part, with removed parts flagged recycle. It then checks the
 * head against the grid edge, the tail and the bodies. If the head is safe, it applies the staged
 * values, recycles removed parts and reattaches parts to their layers; otherwise it throws
 * SnakeSuicideException and leaves the staging for onSnakeDeath() and clear(). Tunnels move the
 * head between layers 0 and 1 over two moves, and save()/load() snapshot the whole state.
 */
package com.mobile.bizo.fiszki.snake;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

import com.mobile.bizo.fiszki.snake.CellObject.Cell;
import com.mobile.bizo.fiszki.snake.SnakeHead.SnakeHeadType;
import com.mobile.bizo.fiszki.snake.SnakePart.SnakePartSave;
import com.mobile.bizo.fiszki.snake.SnakePart.SnakePartType;

public class Snake extends Entity implements SnakeConstants {

	/**
	 * Body segments placed between head and tail by init, so a fresh snake has getSize() 4.
	 */
	private static final int START_BODY_PARTS = 2;

	private SnakeTurnPartPool turnPool;

	private SnakePartPool bodyPool;

	private SnakeHead head;

	private SnakePart tail;

	private Direction mDirection;

	private boolean mGrow;

	/**
	 * Heading of the last completed move; setDirection checks against this rather than against
	 * mDirection.
	 */
	private Direction mLastMoveDirection;

	/**
	 * Body parts ordered from the one next to the head (first) to the one next to the tail (last);
	 * head and tail are held in their own fields and never enter this list.
	 */
	private final LinkedList<SnakePart> bodies = new LinkedList<SnakePart>();

	private HashMap<Integer, IEntity> layers;

	private SnakePartPool snakeLowerTunnelPool;

	private SnakePartPool snakeUpperTunnelPool;

	/**
	 * Set by startMovingThroughTunnel; the next move() spends its step switching the head's layer
	 * instead of advancing.
	 */
	private boolean movingThroughTunnel;

	private boolean movingThroughUpperTunnel;

	/**
	 * Set by that layer-switching move, so the move after it lays a tunnel part at the head's old
	 * cell instead of a body or turn part.
	 */
	private boolean exitingTunnel;

	private Direction defaultDirection;

	private int defaultCellY;

	private int defaultCellX;

	private FreeCells freeCells;

	private int currentLayer;

	private int defaultLayer;

	/**
	 * Staging for one move; insertion order is kept, so the commit loop applies entries in the
	 * order move() added them.
	 */
	private Map<SnakePart, SnakePartSave> updatedParts = new LinkedHashMap<SnakePart, SnakePartSave>();

	public Snake(Direction defaultDirection, int defaultCellX, int defaultCellY, HashMap<Integer, IEntity> layers, int defaultLayer, TiledTextureRegion headTTR, TiledTextureRegion bodyTTR,
			TiledTextureRegion tailTTR, TiledTextureRegion turnTTR, TiledTextureRegion snakeLowerTunnelTextureRegion, TiledTextureRegion snakeUpperTunnelTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager,
			FreeCells freeCells) {
		super(0, 0);

		this.defaultCellX = defaultCellX;
		this.defaultCellY = defaultCellY;
		this.defaultDirection = defaultDirection;
		this.defaultLayer = defaultLayer;
		this.layers = layers;
		this.freeCells = freeCells;
		this.currentLayer = defaultLayer;

		bodyPool = new SnakePartPool(bodyTTR, pVertexBufferObjectManager, SnakePartType.BODY);
		turnPool = new SnakeTurnPartPool(turnTTR, pVertexBufferObjectManager, SnakePartType.TURN);
		snakeLowerTunnelPool = new SnakePartPool(snakeLowerTunnelTextureRegion, pVertexBufferObjectManager, SnakePartType.LOWER_TUNNEL);
		snakeUpperTunnelPool = new SnakePartPool(snakeUpperTunnelTextureRegion, pVertexBufferObjectManager, SnakePartType.UPPER_TUNNEL);
		head = new SnakeHead(defaultCellX, defaultCellY, defaultLayer, headTTR, pVertexBufferObjectManager, SnakePartType.HEAD);

		tail = new SnakePart(defaultCellX - 1, defaultCellY, defaultLayer, tailTTR, pVertexBufferObjectManager, SnakePartType.TAIL);

		// Builds the starting snake and marks its cells as used in freeCells.
		clear(true);
	}

	public void clear(boolean resetCellsUsed) {
		mGrow = false;
		mDirection = defaultDirection;
		mLastMoveDirection = defaultDirection;

		currentLayer = defaultLayer;
		movingThroughTunnel = false;
		exitingTunnel = false;

		for (SnakePart part : bodies) {
			recycleSnakePart(part);
		}
		// After a move that threw SnakeSuicideException, the dropped last body exists only here
		// with its recycle flag, so it is returned to its pool as well.
		for (Entry<SnakePart, SnakePartSave> entry : updatedParts.entrySet()) {
			if (entry.getValue().isRecycle()) {
				recycleSnakePart(entry.getKey());
			}
		}
		bodies.clear();
		updatedParts.clear();
		// Rebuilds the snake stepping back along x from the default cell: with defaultCellX 10 the
		// head is at x 10, the bodies at 9 and 8 and the tail at 7, all on defaultLayer.
		init(resetCellsUsed, defaultCellX, defaultCellY, -1, 0, defaultDirection);
	}

	private void init(boolean markCellsUsed, int x, int y, int xStep, int yStep, Direction direction) {
		// Holds the head, START_BODY_PARTS bodies and the tail in that order; part i is placed at
		// (x + i*xStep, y + i*yStep).
		SnakePart[] snake = new SnakePart[START_BODY_PARTS + 2];

		snake[0] = head;

		for (int i = 1; i < snake.length - 1; i++) {
			snake[i] = bodyPool.obtainPoolItem();

			bodies.add(snake[i]);
		}

		snake[snake.length - 1] = tail;

		this.head.setHeadType(SnakeHeadType.NORMAL);

		for (int i = 0; i < snake.length; i++) {
			snake[i].setCell(x + i * xStep, y + i * yStep, defaultLayer);
			snake[i].setDirection(direction);

			// Removes any death blinking left from an earlier game and restores full alpha.
			snake[i].clear();

			placeSnakePart(snake[i], markCellsUsed);
		}
	}

	public void setSnakeForTutorial1() {
		for (SnakePart part : bodies) {
			recycleSnakePart(part);
		}
		bodies.clear();
		// Same horizontal layout as the default, but with the head at column 4 and no cells marked
		// in freeCells.
		init(false, 4, defaultCellY, -1, 0, defaultDirection);
	}

	public void setSnakeForTutorial2() {
		for (SnakePart part : bodies) {
			recycleSnakePart(part);
		}
		bodies.clear();
		// Vertical snake facing UP: head at (2,2), bodies at (2,3) and (2,4), tail at (2,5); no
		// cells are marked.
		init(false, 2, 2, 0, 1, Direction.UP);
	}

	public void restoreSnakeFromTutorial() {
		for (SnakePart part : bodies) {
			recycleSnakePart(part);
		}
		bodies.clear();
		init(false, this.defaultCellX, this.defaultCellY, -1, 0, defaultDirection);
	}

	private void recycleSnakePart(SnakePart part) {
		// Returns a part to the pool that matches its type; HEAD and TAIL match no pool and are
		// left alone.
		if (part.getType() == SnakePartType.BODY)
			bodyPool.recyclePoolItem(part);
		else if (part.getType() == SnakePartType.TURN)
			turnPool.recyclePoolItem((SnakeTurnPart) part);
		else if (part.getType() == SnakePartType.LOWER_TUNNEL)
			snakeLowerTunnelPool.recyclePoolItem(part);
		else if (part.getType() == SnakePartType.UPPER_TUNNEL)
			snakeUpperTunnelPool.recyclePoolItem(part);
	}

	public int getCurrentLayer() {
		return currentLayer;
	}

	public void startMovingThroughTunnel(boolean upperTunnel) {
		movingThroughTunnel = true;
		movingThroughUpperTunnel = upperTunnel;
		// Only sets the flag and the head sprite; the layer change itself happens in the next
		// move().
		this.head.setHeadType(upperTunnel ? SnakeHeadType.UPPER_TUNNEL_ENTER : SnakeHeadType.LOWER_TUNNEL_ENTER);
	}

	public void setHeadBeforeEating() {
		this.head.setHeadType(SnakeHeadType.BEFORE_EATING);
	}

	private void setSnakeParent(int layer) {
		// Moves only the head to the new layer entity; the other parts follow through
		// placeSnakePart as they are committed.
		if (layer != currentLayer) {
			currentLayer = layer;
			this.head.setCell(head.getCellX(), head.getCellY(), layer);
			this.head.detachSelf();
			layers.get(layer).attachChild(this.head);
		}
	}

	public Direction getDirection() {
		return mDirection;
	}

	public void setDirection(Direction direction) {
		// Rejects the current heading and its reverse, judged against the last completed move.
		// After a move in direction D, a perpendicular turn is accepted, but a later call with
		// opposite(D) in the same tick is still rejected because mLastMoveDirection is still D.
		if (mLastMoveDirection != direction && mLastMoveDirection != Direction.opposite(direction)) {
			this.mDirection = direction;
		}
	}

	public int getSize() {
		// Body parts plus the head and the tail.
		return bodies.size() + 2;
	}

	public SnakePart getHead() {
		return head;
	}

	public void grow() {
		mGrow = true;
	}

	public int getNextX() {
		return Direction.addToX(mDirection, head.getCellX());
	}

	public int getNextY() {
		return Direction.addToY(mDirection, head.getCellY());
	}

	public List<Cell> getNextCells(int suicideCheckLength, int snakeEndTunnelX, int snakeEndTunnelY) {
		List<Cell> cells = new ArrayList<Cell>();
		// Layer 0 maps to 1, and every other layer maps to 0.
		int nextLayer = currentLayer == 0 ? 1 : 0;
		int nextCellX = head.getCellX();
		int nextCellY = head.getCellY();

		int layerStatus = currentLayer;
		// Walks up to suicideCheckLength cells ahead along mDirection and stops early at the grid
		// edge. From the tunnel end cell onward, cells carry the other layer: with length 3 and
		// the tunnel end at the second step, the layers are current, other, other.
		for (int i = 0; i < suicideCheckLength; i++) {
			nextCellX = Direction.addToX(mDirection, nextCellX);
			nextCellY = Direction.addToY(mDirection, nextCellY);

			if (nextCellX < 0 || nextCellX >= COLUMNS || nextCellY < 0 || nextCellY >= ROWS) {
				break;
			}
			if (nextCellX == snakeEndTunnelX && nextCellY == snakeEndTunnelY) {
				layerStatus = nextLayer;
			}
			cells.add(new Cell(layerStatus, nextCellX, nextCellY));
		}

		return cells;
	}

	private void placeSnakePart(SnakePart snakePart, boolean markCell) {
		// Leaves a part that is already attached to its layer entity where it is.
		if (snakePart.getParent() != layers.get(snakePart.getLayer())) {
			snakePart.detachSelf();
			layers.get(snakePart.getLayer()).attachChild(snakePart);
		}

		if (markCell) {
			freeCells.setUsed(snakePart.getLayer(), snakePart.getCellX(), snakePart.getCellY());
		}
	}

	/**
	 * Adds a new first body part in the head's current cell, before the head advances. It lays a
	 * tunnel part right after a layer switch, a straight part when the heading is unchanged, and a
	 * turn part otherwise. The part's cell fields are set here; its layer attachment and sprite
	 * come later in the commit loop.
	 */
	private void updateHeadCell() {
		Direction oldHeadDirection = head.getDirection();

		SnakePart newBody = null;
		SnakePartSave snakePartSave = null;
		if (exitingTunnel) {
			exitingTunnel = false;

			head.setHeadType(SnakeHeadType.NORMAL);

			// When the current layer is 0 after the switch, the part comes from the lower tunnel
			// pool; on any other layer it comes from the upper one.
			newBody = (currentLayer == 0 ? snakeLowerTunnelPool : snakeUpperTunnelPool).obtainPoolItem();

			snakePartSave = new SnakePartSave();
			snakePartSave.setDirection(mDirection);
		} else if (oldHeadDirection == mDirection) {
			newBody = bodyPool.obtainPoolItem();

			snakePartSave = new SnakePartSave();
			snakePartSave.setDirection(mDirection);
		} else {
			// turn is special thing
			newBody = turnPool.obtainPoolItem();

			snakePartSave = new SnakePartSave();
			snakePartSave.setDirection(mDirection);
			// The turn's entry side is the reverse of the head's old heading, the side the snake
			// came from.
			snakePartSave.setFromDirection(Direction.opposite(oldHeadDirection));
		}
		newBody.setCell(head, snakePartSave);
		snakePartSave.setLayer(currentLayer);
		bodies.addFirst(newBody);
		updatedParts.put(newBody, snakePartSave);
	}

	/**
	 * Runs after staging, so the tail and the bodies already hold their new cells: a head entering
	 * the cell the tail just left does not collide with it.
	 */
	private boolean isSnakeSafe() {
		if (head.getCellX() < 0 || head.getCellX() >= COLUMNS || head.getCellY() < 0 || head.getCellY() >= ROWS) {
			return false;
		}

		if (head.isInSameCell(tail)) {
			return false;
		}

		for (int i = bodies.size() - 1; i >= 0; i--) {
			if (head.isInSameCell(bodies.get(i))) {
				return false;
			}
		}

		return true;
	}

	public void move() throws SnakeSuicideException {
		// Starts an empty staging set for this move.
		updatedParts.clear();

		if (movingThroughTunnel) {
			movingThroughTunnel = false;
			exitingTunnel = true;

			head.setDirection(mDirection);
			head.setHeadType(movingThroughUpperTunnel ? SnakeHeadType.LOWER_TUNNEL_EXIT : SnakeHeadType.UPPER_TUNNEL_EXIT);
			// An upper tunnel ends on layer 0 and a lower tunnel on layer 1. The head keeps its
			// cell, freeCells is untouched and no safety check runs on this step.
			setSnakeParent(movingThroughUpperTunnel ? 0 : 1);
		} else {
			head.setHeadType(SnakeHeadType.NORMAL);

			// Growing keeps the tail in place and adds one body at the head's old cell, so the
			// size goes from 4 to 5.
			if (mGrow) {
				mGrow = false;
				updateHeadCell();
			} else {
				// Without growth, the tail steps onto the last body's cell, that body is dropped
				// and a new one is added at the head's old cell, so the size stays the same.
				SnakePart parent = null;
				if (bodies.isEmpty()) {
					parent = head;
				} else {
					parent = bodies.getLast();
				}

				// remove tail and attach before next body part
				SnakePartSave snakePartSave = new SnakePartSave();

				// update snake turn of body part in front if needed
				Direction newDir = this.bodies.isEmpty() ? mDirection : parent.getDirection();

				// The tail's old cell is the only cell the snake leaves on this move, so it is
				// freed now, before the safety check.
				freeCells.setFree(tail.getLayer(), tail.getCellX(), tail.getCellY());
				tail.setCell(parent, snakePartSave);

				// The tail takes the heading of the body whose cell it takes over.
				snakePartSave.setDirection(newDir);
				updatedParts.put(tail, snakePartSave);

				if (!bodies.isEmpty()) {
					// recycle snake part
					SnakePart recyclePart = bodies.removeLast();

					SnakePartSave recyclePartSave = new SnakePartSave();
					recyclePartSave.setRecycle(true);
					updatedParts.put(recyclePart, recyclePartSave);

					updateHeadCell();
				}
			}

			SnakePartSave headSave = new SnakePartSave();

			headSave.setDirection(mDirection);
			// getNextX/getNextY read the head cell before this call changes it, so the head
			// advances exactly one cell.
			head.setCell(getNextX(), getNextY(), currentLayer, headSave);
			headSave.setLayer(currentLayer);
			updatedParts.put(head, headSave);

			if (isSnakeSafe()) {
				// Applies the staged cells, directions and layers; turn parts get both their entry
				// and exit directions so they can pick their tile.
				for (Entry<SnakePart, SnakePartSave> entry : updatedParts.entrySet()) {
					if (entry.getValue().isRecycle()) {
						recycleSnakePart(entry.getKey());
					} else {
						entry.getKey().setCell(entry.getValue().getCellX(), entry.getValue().getCellY(), entry.getValue().getLayer());
						if (entry.getKey() instanceof SnakeTurnPart) {
							((SnakeTurnPart) entry.getKey()).setDirection(entry.getValue().getFromDirection(), entry.getValue().getDirection());
						} else {
							entry.getKey().setDirection(entry.getValue().getDirection());
						}
						// Only the head moves into a cell that is not already marked used; the
						// tail and the new body take cells the snake already held.
						placeSnakePart(entry.getKey(), head == entry.getKey());
					}
				}
				updatedParts.clear();
			} else {
				// Staged parts keep their new cell fields but are not reattached, and the recycle
				// entries stay in updatedParts for onSnakeDeath and clear.
				throw new SnakeSuicideException();
			}
		}
		// Also updated after a tunnel step, so setDirection counts from the heading given to the
		// head there.
		mLastMoveDirection = mDirection;
	}

	/**
	 * Starts the red blinking on the head, the bodies, the tail and any part dropped by the failed
	 * move.
	 */
	public void onSnakeDeath(int loops) {
		head.onDeath(loops);
		for (SnakePart part : bodies) {
			part.onDeath(loops);
		}
		for (Entry<SnakePart, SnakePartSave> entry : updatedParts.entrySet()) {
			if (entry.getValue().isRecycle()) {
				entry.getKey().onDeath(loops);
			}
		}
		tail.onDeath(loops);
	}

	/**
	 * Captures the flags and each part's state; updatedParts is not saved.
	 */
	public SnakeSave save() {
		SnakeSave save = new SnakeSave();
		save.mDirection = mDirection;
		save.mGrow = mGrow;
		save.mLastMoveDirection = mLastMoveDirection;

		save.tail = tail.save();
		save.head = head.save();

		for (SnakePart part : bodies) {
			save.bodies.add(part.save());
		}

		save.currentLayer = currentLayer;
		save.movingThroughTunnel = movingThroughTunnel;
		save.movingThroughUpperTunnel = movingThroughUpperTunnel;
		save.exitingTunnel = exitingTunnel;

		return save;
	}

	public void load(SnakeSave save) {
		mDirection = save.mDirection;
		mGrow = save.mGrow;
		mLastMoveDirection = save.mLastMoveDirection;

		currentLayer = save.currentLayer;
		movingThroughTunnel = save.movingThroughTunnel;
		movingThroughUpperTunnel = save.movingThroughUpperTunnel;
		exitingTunnel = save.exitingTunnel;

		// Head and tail are reused objects, so their old cells are freed before they are moved.
		loadSnakePart(tail, save.tail, true);
		loadSnakePart(head, save.head, true);

		// Current bodies are freed from the grid and recycled, and fresh pool items of the saved
		// types replace them.
		for (SnakePart part : bodies) {
			freeCells.setFree(part.getLayer(), part.getCellX(), part.getCellY());
			recycleSnakePart(part);
		}
		bodies.clear();
		// An old part's cell freed above may be where the loaded tail or head now is.
		freeCells.setUsed(tail.getLayer(), tail.getCellX(), tail.getCellY());
		freeCells.setUsed(head.getLayer(), head.getCellX(), head.getCellY());

		for (SnakePartSave partSave : save.bodies) {
			SnakePart part = null;
			if (partSave.getType() == SnakePartType.BODY)
				part = bodyPool.obtainPoolItem();
			else if (partSave.getType() == SnakePartType.TURN)
				part = turnPool.obtainPoolItem();
			else if (partSave.getType() == SnakePartType.LOWER_TUNNEL)
				part = snakeLowerTunnelPool.obtainPoolItem();
			else if (partSave.getType() == SnakePartType.UPPER_TUNNEL)
				part = snakeUpperTunnelPool.obtainPoolItem();

			// A part just obtained from a pool has a stale cell, so nothing is freed for it.
			loadSnakePart(part, partSave, false);
			bodies.add(part);
		}
	}

	private void loadSnakePart(SnakePart part, SnakePartSave save, boolean freePreviousCell) {
		if (freePreviousCell) {
			freeCells.setFree(part.getLayer(), part.getCellX(), part.getCellY());
		}
		part.load(save);
		placeSnakePart(part, true);
		freeCells.setUsed(part.getLayer(), part.getCellX(), part.getCellY());
	}

	/**
	 * Serializable snapshot that only save() and load() fill and read; its private fields are
	 * reachable from the enclosing class.
	 */
	static public class SnakeSave implements Serializable {
		private Direction mDirection;

		private boolean mGrow;

		private Direction mLastMoveDirection;

		private SnakePartSave tail;

		private SnakePartSave head;

		private LinkedList<SnakePartSave> bodies = new LinkedList<SnakePartSave>();

		private int currentLayer;

		private boolean movingThroughTunnel;

		private boolean movingThroughUpperTunnel;

		private boolean exitingTunnel;
	}
}
