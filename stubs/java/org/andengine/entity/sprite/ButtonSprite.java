// Stand-in for AndEngine's ButtonSprite: tiles 0/1/2 show normal/pressed/disabled (tile 0 when missing).
// Takes every touch on it: down presses, up inside after a press clicks, cancel or leaving releases;
// disabled it never clicks, invisible it is not hit at all.
package org.andengine.entity.sprite;

import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class ButtonSprite extends TiledSprite {
	private static final int STATE_NORMAL = 0;
	private static final int STATE_PRESSED = 1;
	private static final int STATE_DISABLED = 2;

	private OnClickListener mOnClickListener;
	private boolean mEnabled = true;
	private int mState = STATE_NORMAL;

	public ButtonSprite(final float pX, final float pY, final ITextureRegion pNormalTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager, final OnClickListener pOnClickListener) {
		this(pX, pY, new TiledTextureRegion(pNormalTextureRegion.getTexture(), pNormalTextureRegion), pVertexBufferObjectManager, pOnClickListener);
	}

	public ButtonSprite(final float pX, final float pY, final ITextureRegion pNormalTextureRegion, final ITextureRegion pPressedTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager, final OnClickListener pOnClickListener) {
		this(pX, pY, new TiledTextureRegion(pNormalTextureRegion.getTexture(), pNormalTextureRegion, pPressedTextureRegion), pVertexBufferObjectManager, pOnClickListener);
	}

	public ButtonSprite(final float pX, final float pY, final ITiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager, final OnClickListener pOnClickListener) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
		this.mOnClickListener = pOnClickListener;
	}

	public void setOnClickListener(final OnClickListener pOnClickListener) {
		this.mOnClickListener = pOnClickListener;
	}

	public boolean isEnabled() {
		return this.mEnabled;
	}

	/**
	 * Enabling always switches to the normal state and tile, even during a press, whereas the
	 * engine's ButtonSprite changes state on enabling only when the button was disabled and
	 * otherwise keeps its current state.
	 */
	public void setEnabled(final boolean pEnabled) {
		this.mEnabled = pEnabled;
		this.changeState(pEnabled ? STATE_NORMAL : STATE_DISABLED);
	}

	private void changeState(final int pState) {
		this.mState = pState;
		this.setCurrentTileIndex(pState < this.getTileCount() ? pState : 0);
	}

	@Override
	public boolean contains(final float pX, final float pY) {
		return this.isVisible() && super.contains(pX, pY);
	}

	@Override
	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		if(!this.mEnabled) {
			this.changeState(STATE_DISABLED);
		} else if(pSceneTouchEvent.isActionDown()) {
			this.changeState(STATE_PRESSED);
		} else if(pSceneTouchEvent.isActionCancel() || !this.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) {
			this.changeState(STATE_NORMAL);
		} else if(pSceneTouchEvent.isActionUp() && this.mState == STATE_PRESSED) {
			this.changeState(STATE_NORMAL);
			if(this.mOnClickListener != null) {
				this.mOnClickListener.onClick(this, pTouchAreaLocalX, pTouchAreaLocalY);
			}
		}
		return true;
	}

	public static interface OnClickListener {
		public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY);
	}
}
