// Stand-in for AndEngine's TextureManager: keeps the loaded textures and, as the GL thread does on its next
// frame, brings new or changed ones "to hardware" in a message posted to the main Looper.
package org.andengine.opengl.texture;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

public class TextureManager {
	private final List<ITexture> mTexturesManaged = new ArrayList<ITexture>();
	private final List<ITexture> mTexturesToUpdate = new ArrayList<ITexture>();
	private Handler mHandler;
	private boolean mUpdatePosted;

	public synchronized boolean loadTexture(final ITexture pTexture) {
		if(this.mTexturesManaged.contains(pTexture)) {
			return false;
		}
		this.mTexturesManaged.add(pTexture);
		this.requestUpdate(pTexture);
		return true;
	}

	public synchronized void requestUpdate(final ITexture pTexture) {
		if(!this.mTexturesManaged.contains(pTexture) || this.mTexturesToUpdate.contains(pTexture)) {
			return;
		}
		this.mTexturesToUpdate.add(pTexture);
		if(!this.mUpdatePosted) {
			this.mUpdatePosted = true;
			if(this.mHandler == null) {
				this.mHandler = new Handler(Looper.getMainLooper());
			}
			this.mHandler.post(new Runnable() {
				@Override
				public void run() {
					TextureManager.this.updateTextures();
				}
			});
		}
	}

	/**
	 * Takes no GLState, unlike AndEngine's updateTextures(GLState), and only calls loadToHardware
	 * on the textures queued since the last run.
	 */
	public void updateTextures() {
		final List<ITexture> textures;
		synchronized(this) {
			this.mUpdatePosted = false;
			textures = new ArrayList<ITexture>(this.mTexturesToUpdate);
			this.mTexturesToUpdate.clear();
		}
		for(final ITexture texture : textures) {
			texture.loadToHardware();
		}
	}
}
