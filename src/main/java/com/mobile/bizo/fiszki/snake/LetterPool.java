/*
 * Pool of Letter objects that share their textures, font and FreeCells board. Obtain appends to
 * usedItems and recycle removes from it, so the list mirrors the letters currently out. Recycling
 * also calls letter.hide(freeCells) and detaches the letter.
 */
package com.mobile.bizo.fiszki.snake;

import java.util.ArrayList;
import java.util.List;

import org.andengine.opengl.font.Font;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

import com.mobile.bizo.fiszki.AllRecyclableGenericPool;

/**
 * Pool of board letters that knows which letters are out. A recycled letter frees its cell if it
 * was active and is taken off the board.
 */
public class LetterPool extends AllRecyclableGenericPool<Letter> {

	private final TiledTextureRegion lettersTexture, animationTexture;
	private final Font font;
	private final VertexBufferObjectManager vboManager;
	private final FreeCells freeCells;

	/**
	 * getUsedItems returns this same list, so recycling while looping over it changes the list
	 * during the loop.
	 */
	private final List<Letter> usedItems = new ArrayList<Letter>();

	public LetterPool(TiledTextureRegion lettersTexture, TiledTextureRegion animationTexture, Font font, VertexBufferObjectManager vboManager, FreeCells freeCells) {
		this.lettersTexture = lettersTexture;
		this.animationTexture = animationTexture;
		this.font = font;
		this.vboManager = vboManager;
		this.freeCells = freeCells;
	}

	@Override
	protected Letter onAllocatePoolItem() {
		// New letters are not attached anywhere; attaching happens outside the pool, and recycling
		// detaches them again.
		return new Letter(lettersTexture, animationTexture, font, vboManager);
	}

	@Override
	protected void onHandleObtainItem(Letter letter) {
		usedItems.add(letter);
	}

	@Override
	protected void onHandleRecycleItem(Letter letter) {
		usedItems.remove(letter);
		// Hides before detaching, passing freeCells so the cell the letter held can be released.
		letter.hide(freeCells);
		letter.detachSelf();
	}

	/**
	 * The letters obtained and not yet recycled, oldest first.
	 */
	public List<Letter> getUsedItems() {
		return usedItems;
	}
}
