/*
 * Drives the engine's life cycle from the activity's callbacks. onCreate builds the engine and the
 * view, then renderer callbacks create the game once. mGamePaused and mGameCreated decide when the
 * engine is started or stopped. The methods that touch these flags are synchronized because the
 * renderer and the UI thread both call into them. The getters hand out the engine's managers and
 * need onCreate to have run.
 */
package com.mobile.bizo.fiszki;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.mobile.bizo.common.AppLibraryActivity;

import org.andengine.audio.music.MusicManager;
import org.andengine.audio.sound.SoundManager;
import org.andengine.engine.Engine;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.shader.ShaderProgramManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.opengl.view.IRendererListener;
import org.andengine.opengl.view.RenderSurfaceView;

/**
 * The engine's activity: creates the engine and its surface view in onCreate. Once the surface
 * exists it creates the game (resources, then the scene, which becomes the engine's scene), calls
 * onGameCreated and resumes the game on the UI thread. The game pauses with the activity and
 * resumes when the window gets the focus back.
 */
public abstract class BaseGameActivity extends AppLibraryActivity implements IRendererListener {
	protected Engine mEngine;
	protected RenderSurfaceView mRenderSurfaceView;
	/** True until the game is first resumed and whenever it is paused. */
	protected boolean mGamePaused;
	/**
	 * Set only by onGameCreated; it keeps a recreated surface from building the game again and
	 * stops focus changes from resuming a game that does not exist yet.
	 */
	private boolean mGameCreated;

	public abstract EngineOptions onCreateEngineOptions();

	public abstract Engine onCreateEngine(EngineOptions pEngineOptions);

	/** Sets the content view holding mRenderSurfaceView, whose renderer listener is this activity. */
	protected abstract void onSetContentView();

	protected abstract void onCreateResources();

	protected abstract Scene onCreateScene();

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// Starting as paused lets an early onPause skip stopping the engine. Together with
		// mGameCreated, it also lets the first focus gain resume only after creation.
		mGamePaused = true;
		mEngine = onCreateEngine(onCreateEngineOptions());
		// The only orientation the options name is LANDSCAPE_FIXED.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		onSetContentView();
	}

	protected static FrameLayout.LayoutParams createSurfaceViewLayoutParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
	}

	@Override
	public synchronized void onSurfaceCreated(GLState pGLState) {
		// The surface can be created more than once during the activity's life; resources and the
		// scene are made only the first time.
		if (!mGameCreated) {
			onCreateResources();
			mEngine.setScene(onCreateScene());
			onGameCreated();
			// The renderer calls this off the UI thread, so the first resume is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onResumeGame();
				}
			});
		}
	}

	@Override
	public void onSurfaceChanged(GLState pGLState, int pWidth, int pHeight) {
	}

	public synchronized void onGameCreated() {
		mGameCreated = true;
	}

	public synchronized void onResumeGame() {
		mEngine.start();
		// The flag changes only after the engine has started; onPauseGame sets it before stopping,
		// so a paused flag never stands beside a running engine.
		mGamePaused = false;
	}

	public synchronized void onPauseGame() {
		mGamePaused = true;
		mEngine.stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Skipping an already paused game avoids stopping the engine twice.
		if (!mGamePaused) {
			onPauseGame();
		}
	}

	@Override
	public synchronized void onWindowFocusChanged(boolean pHasWindowFocus) {
		super.onWindowFocusChanged(pHasWindowFocus);
		// Returning to the activity pauses the game in onPause; the game then resumes only here,
		// when the window regains focus after the game has been created.
		if (pHasWindowFocus && mGamePaused && mGameCreated) {
			onResumeGame();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The engine is stopped unconditionally, even if it is already paused.
		mEngine.stop();
	}

	public Engine getEngine() {
		return mEngine;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return mEngine.getVertexBufferObjectManager();
	}

	public TextureManager getTextureManager() {
		return mEngine.getTextureManager();
	}

	public FontManager getFontManager() {
		return mEngine.getFontManager();
	}

	public ShaderProgramManager getShaderProgramManager() {
		return mEngine.getShaderProgramManager();
	}

	public SoundManager getSoundManager() {
		return mEngine.getSoundManager();
	}

	public MusicManager getMusicManager() {
		return mEngine.getMusicManager();
	}

	public void runOnUpdateThread(Runnable pRunnable) {
		mEngine.runOnUpdateThread(pRunnable);
	}

	/** With pOnlyWhenEngineRunning false the runnable runs even while the engine is stopped. */
	public void runOnUpdateThread(Runnable pRunnable, boolean pOnlyWhenEngineRunning) {
		mEngine.runOnUpdateThread(pRunnable, pOnlyWhenEngineRunning);
	}
}
