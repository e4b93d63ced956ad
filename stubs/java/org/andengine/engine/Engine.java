// Stand-in for AndEngine's Engine: no GL and no update thread. While started it ticks itself about 60 times a
// second with messages on the main Looper (so Robolectric's looper drives it); a tick runs the queued
// runOnUpdateThread runnables, the touch controller, the camera and the current scene. Touches from the
// RenderSurfaceView go through the current ITouchController, are mapped from surface pixels to the camera
// and handed to the scene.
package org.andengine.engine;

import java.util.ArrayList;
import java.util.List;

import org.andengine.audio.music.MusicManager;
import org.andengine.audio.sound.SoundManager;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;
import org.andengine.input.touch.controller.ITouchController;
import org.andengine.input.touch.controller.ITouchEventCallback;
import org.andengine.input.touch.controller.MultiTouchController;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.shader.ShaderProgramManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

public class Engine implements ITouchEventCallback, View.OnTouchListener {
	private static final long TICK_MILLIS = 16;

	private final Camera mCamera;
	private Scene mScene;
	private ITouchController mTouchController;
	private boolean mRunning;
	private final List<Runnable> mUpdateRunnables = new ArrayList<Runnable>();
	private final List<Runnable> mThreadRunnables = new ArrayList<Runnable>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			Engine.this.onTick();
		}
	};
	private boolean mTickPosted;
	private long mLastTickMillis;
	private int mSurfaceWidth;
	private int mSurfaceHeight;
	private Vibrator mVibrator;

	private final TextureManager mTextureManager = new TextureManager();
	private final FontManager mFontManager = new FontManager();
	private final ShaderProgramManager mShaderProgramManager = new ShaderProgramManager();
	private final VertexBufferObjectManager mVertexBufferObjectManager = new VertexBufferObjectManager();
	private final SoundManager mSoundManager = new SoundManager();
	private final MusicManager mMusicManager = new MusicManager();

	public Engine(final EngineOptions pEngineOptions) {
		this.mCamera = pEngineOptions.getCamera();
		this.setTouchController(new MultiTouchController());
	}

	public synchronized void start() {
		if(!this.mRunning) {
			this.mRunning = true;
			this.mLastTickMillis = SystemClock.uptimeMillis();
			this.postTick();
		}
	}

	public synchronized void stop() {
		this.mRunning = false;
	}

	public boolean isRunning() {
		return this.mRunning;
	}

	/**
	 * Ticks are posted on the main Looper every 16 ms here; AndEngine's Engine runs its updates on
	 * its own update thread instead.
	 */
	private void postTick() {
		if(!this.mTickPosted) {
			this.mTickPosted = true;
			this.mHandler.postDelayed(this.mTick, TICK_MILLIS);
		}
	}

	private void onTick() {
		this.mTickPosted = false;
		final long now = SystemClock.uptimeMillis();
		final long elapsedNanos = (now - this.mLastTickMillis) * 1000000L;
		this.mLastTickMillis = now;
		Engine.runAll(this.mThreadRunnables);
		if(this.mRunning) {
			try {
				this.onUpdate(elapsedNanos);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			this.postTick();
		}
	}

	private static void runAll(final List<Runnable> pRunnables) {
		final List<Runnable> runnables = new ArrayList<Runnable>(pRunnables);
		pRunnables.clear();
		for(final Runnable runnable : runnables) {
			runnable.run();
		}
	}

	public void onUpdate(final long pNanosecondsElapsed) throws InterruptedException {
		final float secondsElapsed = pNanosecondsElapsed / 1000000000f;
		Engine.runAll(this.mUpdateRunnables);
		if(this.mTouchController != null) {
			this.mTouchController.onUpdate(secondsElapsed);
		}
		this.mCamera.onUpdate(secondsElapsed);
		this.onUpdateScene(secondsElapsed);
	}

	protected void onUpdateScene(final float pSecondsElapsed) {
		if(this.mScene != null) {
			this.mScene.onUpdate(pSecondsElapsed);
		}
	}

	/** Runs pRunnable at the start of the next update (only while the engine runs). */
	public void runOnUpdateThread(final Runnable pRunnable) {
		this.runOnUpdateThread(pRunnable, true);
	}

	/** With pOnlyWhenEngineRunning false, pRunnable runs on the next tick even while the engine is stopped. */
	public void runOnUpdateThread(final Runnable pRunnable, final boolean pOnlyWhenEngineRunning) {
		if(pOnlyWhenEngineRunning) {
			this.mUpdateRunnables.add(pRunnable);
		} else {
			this.mThreadRunnables.add(pRunnable);
			this.postTick();
		}
	}

	public Camera getCamera() {
		return this.mCamera;
	}

	public Scene getScene() {
		return this.mScene;
	}

	public void setScene(final Scene pScene) {
		this.mScene = pScene;
	}

	// Touch

	public ITouchController getTouchController() {
		return this.mTouchController;
	}

	public void setTouchController(final ITouchController pTouchController) {
		this.mTouchController = pTouchController;
		if(pTouchController != null) {
			pTouchController.setTouchEventCallback(this);
		}
	}

	@Override
	public boolean onTouch(final View pView, final MotionEvent pMotionEvent) {
		if(!this.mRunning || this.mTouchController == null) {
			return false;
		}
		this.mSurfaceWidth = pView.getWidth();
		this.mSurfaceHeight = pView.getHeight();
		this.mTouchController.onHandleMotionEvent(pMotionEvent);
		return true;
	}

	@Override
	public boolean onTouchEvent(final TouchEvent pSurfaceTouchEvent) {
		if(this.mScene == null) {
			return false;
		}
		this.mCamera.convertSurfaceToSceneTouchEvent(pSurfaceTouchEvent, this.mSurfaceWidth, this.mSurfaceHeight);
		return this.mScene.onSceneTouchEvent(pSurfaceTouchEvent);
	}

	// Managers and device

	public TextureManager getTextureManager() {
		return this.mTextureManager;
	}

	public FontManager getFontManager() {
		return this.mFontManager;
	}

	public ShaderProgramManager getShaderProgramManager() {
		return this.mShaderProgramManager;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mVertexBufferObjectManager;
	}

	public SoundManager getSoundManager() {
		return this.mSoundManager;
	}

	public MusicManager getMusicManager() {
		return this.mMusicManager;
	}

	public boolean enableVibrator(final Context pContext) {
		this.mVibrator = (Vibrator) pContext.getSystemService(Context.VIBRATOR_SERVICE);
		return this.mVibrator != null;
	}

	public void vibrate(final long pMilliseconds) {
		if(this.mVibrator != null) {
			this.mVibrator.vibrate(pMilliseconds);
		}
	}
}
