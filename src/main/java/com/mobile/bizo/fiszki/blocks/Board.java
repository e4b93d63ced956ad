/*
 * The blocks board, with static grid state so a save can read and restore it without a board
 * reference. colorNumbers holds the colour per cell, and blockSprites mirrors it sprite for
 * sprite. Both are indexed by column, then row from the top. A touch on the board sprite is mapped
 * to a cell; collectGroup floods its colour group; removeBlocks shifts each column down, refills
 * it from the top and animates the falls. BlocksActivity is told about score and click time,
 * timeIndicator gains or loses time, and the listener learns whether the touch was good.
 */
package com.mobile.bizo.fiszki.blocks;

import com.mobile.bizo.fiszki.ProgressIndicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.andengine.entity.Entity;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * The board of coloured blocks: as many columns and rows of blocks as fit on the board image.
 * Touching a block whose group (the blocks of its colour joined to it across sides) has two blocks
 * or more removes the group; the blocks above fall down and new ones fall in from the top. Each
 * removed block scores and gives back time; touching a lone block costs time.
 * <p>
 * The colour numbers of the grid are static, so the game save can read and restore them. They are
 * kept per column, from the top row down; a new block takes one of the first textureMaxNumber
 * colours.
 */
public class Board extends Entity {
	private static final int POINTS_PER_BLOCK = 10;
	private static final float TIME_PER_BLOCK = 1f;
	private static final float WRONG_TOUCH_TIME_PENALTY = -2f;
	private static final float FALL_DURATION = 0.2f;

	private static final Random rand = new Random();
	/**
	 * Must not exceed normalBlocks.size(), because a colour number is used as an index into
	 * normalBlocks.
	 */
	private static int textureMaxNumber = 4;
	private static List<List<Integer>> colorNumbers = new ArrayList<List<Integer>>();
	/** The board showing the static grid, redrawn when a save is loaded. */
	private static Board current;

	private final List<TextureRegion> normalBlocks;
	private final TextureRegion blockVertical;
	private final TextureRegion blockHorizontal;
	private final ProgressIndicator timeIndicator;
	private final VertexBufferObjectManager vboManager;
	private final int columns;
	private final int rows;
	private final float blockWidth;
	private final float blockHeight;
	/**
	 * Kept parallel to colorNumbers: each sprite sits at the same column and row index as its
	 * colour.
	 */
	private final List<List<Sprite>> blockSprites = new ArrayList<List<Sprite>>();
	private final List<Sprite> hintSprites = new ArrayList<Sprite>();
	/**
	 * Cleared by any touch on a valid cell.
	 */
	private boolean blockShowed;
	private OnBlockTouchedListener onBlockTouchedListener;

	public interface OnBlockTouchedListener {
		void onBlockTouched(boolean good);
	}

	public Board(float x, float y, TextureRegion board, List<TextureRegion> normalBlocks, TextureRegion blockVertical, TextureRegion blockHorizontal,
			ProgressIndicator timeIndicator, VertexBufferObjectManager vboManager, Scene gameScene) {
		super(x, y);
		this.normalBlocks = normalBlocks;
		this.blockVertical = blockVertical;
		this.blockHorizontal = blockHorizontal;
		this.timeIndicator = timeIndicator;
		this.vboManager = vboManager;
		// All block textures are assumed to be the size of the first one. Columns and rows are
		// whole blocks that fit, rounded down; for example, a 400-wide board with 48-wide blocks
		// gives 8 columns.
		blockWidth = normalBlocks.get(0).getWidth();
		blockHeight = normalBlocks.get(0).getHeight();
		columns = (int) (board.getWidth() / blockWidth);
		rows = (int) (board.getHeight() / blockHeight);

		Sprite boardSprite = new Sprite(0, 0, board, vboManager) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				if (pSceneTouchEvent.isActionDown()) {
					// Local coordinates become cell indices by integer division. For example, x
					// 100 with 48-wide blocks is column 2. Touches on the leftover border beyond
					// the last whole cell are ignored by onBoardTouched's bounds check.
					onBoardTouched((int) (pTouchAreaLocalX / blockWidth), (int) (pTouchAreaLocalY / blockHeight));
				}
				return true;
			}
		};
		attachChild(boardSprite);
		gameScene.registerTouchArea(boardSprite);
		current = this;
	}

	public void setOnBlockTouchedListener(OnBlockTouchedListener listener) {
		this.onBlockTouchedListener = listener;
	}

	public static void setTextureMaxNumber(int number) {
		textureMaxNumber = number;
	}

	/** A copy of the grid's colour numbers, per column from the top row down. */
	public static List<List<Integer>> saveTextureNumbers() {
		// A deep copy, so later moves do not change a taken save.
		return copy(colorNumbers);
	}

	/** Restores a grid taken by saveTextureNumbers and shows it on the current board. */
	public static void loadColorNumbers(List<List<Integer>> numbers) {
		// The grid is copied again, so the caller's lists are never changed by play.
		colorNumbers = copy(numbers);
		if (current != null) {
			current.createBlockSprites();
		}
	}

	private static List<List<Integer>> copy(List<List<Integer>> numbers) {
		List<List<Integer>> copy = new ArrayList<List<Integer>>();
		for (List<Integer> column : numbers) {
			copy.add(new ArrayList<Integer>(column));
		}
		return copy;
	}

	/** Fills the grid with blocks of random colours. */
	public void generateBlocks() {
		colorNumbers = new ArrayList<List<Integer>>();
		for (int c = 0; c < columns; c++) {
			List<Integer> column = new ArrayList<Integer>();
			for (int r = 0; r < rows; r++) {
				// Colours are uniform in 0 to textureMaxNumber - 1.
				column.add(rand.nextInt(textureMaxNumber));
			}
			colorNumbers.add(column);
		}
		createBlockSprites();
	}

	/** Empties the grid and takes its blocks and any hint off the board. */
	public void deleteBlocks() {
		clearHint();
		for (List<Sprite> column : blockSprites) {
			for (Sprite sprite : column) {
				sprite.detachSelf();
			}
		}
		blockSprites.clear();
		// The static grid is emptied too, so a save taken now holds no columns.
		colorNumbers = new ArrayList<List<Integer>>();
	}

	public boolean isBlockShowed() {
		return blockShowed;
	}

	public void setBlockShowed(boolean blockShowed) {
		this.blockShowed = blockShowed;
	}

	/**
	 * Hints a move: marks the first pair of neighbouring blocks of one colour, side by side with the
	 * horizontal piece, one above the other with the vertical piece.
	 */
	public void showBlocks() {
		// Rows are scanned top-down and columns left to right, with the right-hand neighbour
		// tested before the one below. If no cell has a same-coloured neighbour, no hint is shown.
		clearHint();
		for (int r = 0; r < rows; r++) {
			// The bound is the grid's own column count, so an empty grid shows nothing.
			for (int c = 0; c < colorNumbers.size(); c++) {
				if (c + 1 < colorNumbers.size() && colorAt(c, r) == colorAt(c + 1, r)) {
					showHint(blockHorizontal, c, r);
					showHint(blockHorizontal, c + 1, r);
					return;
				}
				if (r + 1 < rows && colorAt(c, r) == colorAt(c, r + 1)) {
					showHint(blockVertical, c, r);
					showHint(blockVertical, c, r + 1);
					return;
				}
			}
		}
	}

	private void showHint(TextureRegion piece, int column, int row) {
		Sprite hint = new Sprite(column * blockWidth, row * blockHeight, piece, vboManager);
		hintSprites.add(hint);
		attachChild(hint);
	}

	private void clearHint() {
		for (Sprite hint : hintSprites) {
			hint.detachSelf();
		}
		hintSprites.clear();
	}

	private int colorAt(int column, int row) {
		return colorNumbers.get(column).get(row);
	}

	private void createBlockSprites() {
		clearHint();
		for (List<Sprite> column : blockSprites) {
			for (Sprite sprite : column) {
				sprite.detachSelf();
			}
		}
		blockSprites.clear();
		for (int c = 0; c < colorNumbers.size(); c++) {
			List<Sprite> column = new ArrayList<Sprite>();
			for (int r = 0; r < colorNumbers.get(c).size(); r++) {
				// Sprites are placed at their resting rows, with no fall animation.
				column.add(createBlockSprite(colorAt(c, r), c, r * blockHeight));
			}
			blockSprites.add(column);
		}
	}

	private Sprite createBlockSprite(int color, int column, float y) {
		Sprite sprite = new Sprite(column * blockWidth, y, normalBlocks.get(color), vboManager);
		attachChild(sprite);
		return sprite;
	}

	private void onBoardTouched(int column, int row) {
		// Touching an empty grid, or a point outside whole cells, does nothing: no time penalty
		// and no listener call.
		if (column < 0 || column >= colorNumbers.size() || row < 0 || row >= rows) {
			return;
		}
		BlocksActivity.resetClickTime();
		clearHint();
		blockShowed = false;

		Set<Integer> group = new HashSet<Integer>();
		collectGroup(column, row, colorAt(column, row), group);
		// A group needs two blocks. For example, a group of 3 earns 30 points and adds 3 to
		// timeIndicator, while a lone block subtracts 2.
		boolean good = group.size() >= 2;
		if (good) {
			removeBlocks(group);
			BlocksActivity.addScore(group.size() * POINTS_PER_BLOCK);
			timeIndicator.changeProgress(group.size() * TIME_PER_BLOCK);
		} else {
			timeIndicator.changeProgress(WRONG_TOUCH_TIME_PENALTY);
		}
		if (onBlockTouchedListener != null) {
			onBlockTouchedListener.onBlockTouched(good);
		}
	}

	/** Adds to group the cell (as column * rows + row) and every cell of its colour joined to it. */
	private void collectGroup(int column, int row, int color, Set<Integer> group) {
		if (column < 0 || column >= colorNumbers.size() || row < 0 || row >= rows || colorAt(column, row) != color
				|| !group.add(column * rows + row)) {
			return;
		}
		collectGroup(column - 1, row, color, group);
		collectGroup(column + 1, row, color, group);
		collectGroup(column, row - 1, color, group);
		collectGroup(column, row + 1, color, group);
	}

	/** Removes the cells; in each column the blocks above fall down and new blocks fall in from the top. */
	private void removeBlocks(Set<Integer> cells) {
		for (int c = 0; c < colorNumbers.size(); c++) {
			List<Integer> colors = colorNumbers.get(c);
			List<Sprite> sprites = blockSprites.get(c);
			int removed = 0;
			// Removing from the bottom up keeps the indices of rows not yet visited unchanged.
			for (int r = rows - 1; r >= 0; r--) {
				if (cells.contains(c * rows + r)) {
					colors.remove(r);
					sprites.remove(r).detachSelf();
					removed++;
				}
			}
			for (int i = 0; i < removed; i++) {
				int color = rand.nextInt(textureMaxNumber);
				// Each new block is inserted at the top and placed one block higher than the
				// previous one. With two removed, the blocks start at -blockHeight and -2 *
				// blockHeight, so they fall in as a stack.
				colors.add(0, color);
				sprites.add(0, createBlockSprite(color, c, -(i + 1) * blockHeight));
			}
			// Only columns that lost blocks are re-laid. Every sprite not at its row's y gets a
			// 0.2 s fall from its current y.
			for (int r = 0; r < rows && removed > 0; r++) {
				Sprite sprite = sprites.get(r);
				// Clearing first replaces a fall still running from an earlier touch, so the new
				// fall starts where the sprite is now.
				sprite.clearEntityModifiers();
				if (sprite.getY() != r * blockHeight) {
					sprite.registerEntityModifier(new MoveYModifier(FALL_DURATION, sprite.getY(), r * blockHeight));
				}
			}
		}
	}
}
