/*
 * An AndEngine GenericPool of BugSprites of one BugType, sharing the bug and plus/minus animation
 * regions. Each new bug is given this pool, and on recycle the pool calls clean on the bug before
 * it can be obtained again.
 */
package com.mobile.bizo.fiszki.bugs;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.pool.GenericPool;

/**
 * Reuses the bug sprites of one type. A recycled bug is cleaned, so it comes back in its default
 * state and no eat animation of its last life can finish later.
 */
public class BugsPool extends GenericPool<BugSprite> {
	private final TiledTextureRegion bugRegion;
	private final TiledTextureRegion plusAnimRegion;
	private final TiledTextureRegion minusAnimRegion;
	private final VertexBufferObjectManager vboManager;
	private final BugSprite.BugType type;

	public BugsPool(TiledTextureRegion bugRegion, TiledTextureRegion plusAnimRegion, TiledTextureRegion minusAnimRegion, VertexBufferObjectManager vboManager, BugSprite.BugType type) {
		this.bugRegion = bugRegion;
		this.plusAnimRegion = plusAnimRegion;
		this.minusAnimRegion = minusAnimRegion;
		this.vboManager = vboManager;
		this.type = type;
	}

	@Override
	protected BugSprite onAllocatePoolItem() {
		// Bugs start at (0, 0). Callers place them after obtaining them.
		return new BugSprite(0, 0, bugRegion, vboManager, plusAnimRegion, minusAnimRegion, type, this);
	}

	@Override
	protected void onHandleRecycleItem(BugSprite bugSprite) {
		bugSprite.clean();
	}

	/**
	 * The type shared by every bug in this pool.
	 */
	public BugSprite.BugType getType() {
		return type;
	}
}
