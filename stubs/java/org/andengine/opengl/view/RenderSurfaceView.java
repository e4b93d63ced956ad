// Stand-in for AndEngine's RenderSurfaceView: a GLSurfaceView that starts no GL thread. Once attached to a
// window it tells the renderer listener the surface was created, and its size whenever known or changed;
// touches on it go to the Engine.
package org.andengine.opengl.view;

import org.andengine.engine.Engine;
import org.andengine.opengl.util.GLState;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class RenderSurfaceView extends GLSurfaceView {
	private IRendererListener mRendererListener;
	private GLState mGLState;

	public RenderSurfaceView(final Context pContext) {
		super(pContext);
	}

	public void setRenderer(final Engine pEngine, final IRendererListener pRendererListener) {
		this.mRendererListener = pRendererListener;
		this.setOnTouchListener(pEngine);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(this.mRendererListener != null && this.mGLState == null) {
			this.mGLState = new GLState();
			// These calls run on the UI thread here; AndEngine's renderer makes these listener
			// calls on its GL thread.
			this.mRendererListener.onSurfaceCreated(this.mGLState);
			if(this.getWidth() > 0 && this.getHeight() > 0) {
				this.mRendererListener.onSurfaceChanged(this.mGLState, this.getWidth(), this.getHeight());
			}
		}
	}

	@Override
	protected void onSizeChanged(final int pWidth, final int pHeight, final int pOldWidth, final int pOldHeight) {
		super.onSizeChanged(pWidth, pHeight, pOldWidth, pOldHeight);
		if(this.mGLState != null) {
			this.mRendererListener.onSurfaceChanged(this.mGLState, pWidth, pHeight);
		}
	}
}
