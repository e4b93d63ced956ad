/*
 * Base game activity that keeps one pause state across the engine, a PausablePhysicsWorld and a
 * pause dialog, on a fixed landscape 800x480 camera. setPaused stops or starts the engine and
 * pauses the physics world. Back presses and resumes while pauseable pause the game and show the
 * dialog, and the dialog's buttons and dismiss listener unpause it. Subclasses supply exit,
 * restart, skip, locale and availability callbacks. The content view layers two banner ads over
 * the render surface, and a restart dialog can relaunch the activity through an alarm.
 */
package com.mobile.bizo.fiszki;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.badlogic.gdx.math.Vector2;
import com.mobile.bizo.fiszki.es.R;

import java.util.Locale;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.view.RenderSurfaceView;

public abstract class PausableGameActivity extends BaseGameActivity {
	protected final static int		PAUSE_DIALOG						= 129321;
	protected final static int		RESTART_DIALOG					= 129322;

	/**
	 * Camera size in engine units. getWidthRatio and getHeightRatio convert between these units
	 * and pixels.
	 */
	public static final int			CAMERA_WIDTH					= 800;
	public static final int			CAMERA_HEIGHT					= 480;

	protected Dialog						pauseDialog;

	private PausablePhysicsWorld	physicsWorld;

	private boolean					pause;

	private Camera					camera;

	protected int					screenWidth;
	protected int					screenHeight;

	protected MyEngine					engine;

	public PausablePhysicsWorld getPhysicsWorld() {
		return physicsWorld;
	}

	public Camera getCamera() {
		return camera;
	}

	private PendingIntent	restartIntent;
	/**
	 * Set by setPaused(true) and by setPauseable. Only setPauseable clears it.
	 */
	private boolean pauseable;
	/**
	 * When true, onResumeGame resumes directly instead of showing the pause dialog.
	 */
	protected boolean restored;

	public abstract void onGameExit();

	protected abstract void onRestartGame();
	
	protected abstract boolean showRateDialogIfPossible(boolean alwaysOnBackPressed);
	
	protected abstract boolean isExtraGameLaunched();
	
	/** Returns if pause dialog is available */
	protected abstract boolean isPauseAvailable();
	
	protected abstract void resumeLearningGame();
	
	protected TextFitTextViewAggr	pauseTextsAggr;

	protected String					resumeString;
	protected String					skipString;
	protected String					menuString;
	protected String					restartString;

	private RelativeLayout			resumeLayout;
	private RelativeLayout			restartLayout;
	private RelativeLayout			skipLayout;
	private RelativeLayout			menuLayout;

	private View						pauseSeparator1;

	private TextFitTextView		pauseResumeText;
	
	private TextFitTextView pauseRestartText;

	private TextFitTextView pauseSkipText;

	private TextFitTextView pauseMenuText;
	
	public abstract Locale getCurrentLocale();
	
	protected void onPauseResumeButtonClicked() {
		dismissDialog(PAUSE_DIALOG);
		setPaused(false);
	}

	protected void onPauseRestartButtonClicked() {
		dismissDialog(PAUSE_DIALOG);
		// The restart runs while still paused, so the game is reset before the engine starts
		// again.
		onRestartGame();
		setPaused(false);
	}

	protected void onPauseSkipButtonClicked() {
		dismissDialog(PAUSE_DIALOG);
		resumeLearningGame();
		setPaused(false);
	}

	protected void onPauseMenuButtonClicked() {
		dismissDialog(PAUSE_DIALOG);
		// Unlike the other buttons, this one does not unpause directly.
		onGameExit();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case PAUSE_DIALOG:
				// The dialog is 316x357 camera units scaled to pixels. On a 1600x960 screen the
				// ratios are 0.5, giving 632x714 px.
				int width = (int) (316.0f / getWidthRatio());
				int height = (int) (357.0f / getHeightRatio());
				RelativeLayout dialogRoot = (RelativeLayout) getLayoutInflater().inflate(R.layout.pause, null);
					
				// All four rows use the same child ids, so the icon, label and button are looked
				// up inside each row rather than in the root.
				resumeLayout = (RelativeLayout) dialogRoot.findViewById(R.id.pause_resume);
				((ImageView)resumeLayout.findViewById(R.id.pause_button_icon)).setImageResource(R.drawable.pause_button_resume);
				pauseResumeText = (TextFitTextView)resumeLayout.findViewById(R.id.pause_button_text);
				pauseResumeText.setMaxLines(1);
				ImageButton resumeBtn = (ImageButton)resumeLayout.findViewById(R.id.pause_button_bg);
				resumeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onPauseResumeButtonClicked();
					}
				});
				resumeBtn.setSoundEffectsEnabled(false);
								
				restartLayout = (RelativeLayout) dialogRoot.findViewById(R.id.pause_restart);
				((ImageView)restartLayout.findViewById(R.id.pause_button_icon)).setImageResource(R.drawable.pause_button_restart);
				pauseRestartText = (TextFitTextView)restartLayout.findViewById(R.id.pause_button_text);
				pauseRestartText.setMaxLines(1);
				ImageButton restartBtn = (ImageButton)restartLayout.findViewById(R.id.pause_button_bg);
				restartBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onPauseRestartButtonClicked();
					}
				});
				restartBtn.setSoundEffectsEnabled(false);
				
				skipLayout = (RelativeLayout) dialogRoot.findViewById(R.id.pause_skip);
				((ImageView)skipLayout.findViewById(R.id.pause_button_icon)).setImageResource(R.drawable.pause_button_skip);
				pauseSkipText = (TextFitTextView)skipLayout.findViewById(R.id.pause_button_text);
				pauseSkipText.setMaxLines(1);
				ImageButton skipBtn = (ImageButton)skipLayout.findViewById(R.id.pause_button_bg);
				skipBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onPauseSkipButtonClicked();
					}
				});
				skipBtn.setSoundEffectsEnabled(false);
				
				menuLayout = (RelativeLayout) dialogRoot.findViewById(R.id.pause_menu);
				((ImageView)menuLayout.findViewById(R.id.pause_button_icon)).setImageResource(R.drawable.pause_button_menu);
				pauseMenuText = (TextFitTextView)menuLayout.findViewById(R.id.pause_button_text);
				pauseMenuText.setMaxLines(1);
				ImageButton menuBtn = (ImageButton)menuLayout.findViewById(R.id.pause_button_bg);
				menuBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onPauseMenuButtonClicked();
					}
				});
				menuBtn.setSoundEffectsEnabled(false);
							
				pauseTextsAggr = new TextFitTextViewAggr(50);
				pauseTextsAggr.addView(pauseResumeText);
				pauseTextsAggr.addView(pauseRestartText);
				pauseTextsAggr.addView(pauseSkipText);
				pauseTextsAggr.addView(pauseMenuText);

				pauseSeparator1 = dialogRoot.findViewById(R.id.pause_separator1);
				
				// Transparent, untitled and not closed by outside touches. The back key still
				// cancels it, which reaches the dismiss listener.
				pauseDialog = new Dialog(this);
				pauseDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				pauseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				pauseDialog.setCanceledOnTouchOutside(false);
				pauseDialog.setContentView(dialogRoot, new ViewGroup.LayoutParams(width, height));
				// Any dismissal resumes the game, not only the resume button, except when the
				// activity is finishing or being recreated (the dialog goes with the old one). The
				// menu button's exit therefore does not restart the engine.
				pauseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// Resume game if dialog was dismissed and the activity is not finishing
						if(!isFinishing() && !isChangingConfigurations())
							setPaused(false);
					}
				});

				return pauseDialog;
			case RESTART_DIALOG:
				// The positive button sets an RTC alarm for restartIntent one second ahead, then
				// ends the process so the activity starts fresh.
				return new AlertDialog.Builder(this)
						.setTitle("Restart")
						.setMessage("Application is unstable, it must be restarted.")
						.setPositiveButton("Restart", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
								mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
								System.exit(-1);
							}
						})
						.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// This runs before every show, so labels and visibility follow the current strings and
		// game type. An extra game shows resume and skip; otherwise resume, restart and menu are
		// shown.
		if (id == PAUSE_DIALOG) {
			pauseResumeText.setText(resumeString);
			pauseRestartText.setText(restartString);
			pauseSkipText.setText(skipString);
			pauseMenuText.setText(menuString);

			boolean isExtraGame = isExtraGameLaunched();

			restartLayout.setVisibility(isExtraGame ? View.GONE : View.VISIBLE);
			skipLayout.setVisibility(isExtraGame ? View.VISIBLE : View.GONE);
			menuLayout.setVisibility(isExtraGame ? View.GONE : View.VISIBLE);

			// larger top gap when fewer button rows are shown
			LinearLayout.LayoutParams separatorParams = (LinearLayout.LayoutParams) pauseSeparator1.getLayoutParams();
			// The weight is 39 with two rows showing and 9 with three.
			separatorParams.weight = isExtraGame ? 8 + 15.0f + 16 : 8 + 1;
			pauseSeparator1.setLayoutParams(separatorParams);
		}
		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		// Swapping makes width the longer side to match the fixed landscape orientation. For
		// example, 720x1280 becomes 1280x720.
		if(screenWidth < screenHeight){
			int tmp = screenWidth;
			screenWidth = screenHeight;
			screenHeight = tmp;
		}
		// Subclass hook that runs once the screen size is known and before super.onCreate.
		beforeOnSetContentView();
		
		super.onCreate(pSavedInstanceState);

		// Reuses the launching intent, its flags copied with it, so the restart dialog can
		// relaunch the activity the same way.
		restartIntent = PendingIntent.getActivity(
				getBaseContext(),
				0,
				new Intent(getIntent()),
				0);			
	}
	
	protected void beforeOnSetContentView() { }
	
	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Camera units per pixel. A 1280-px-wide screen gives 800/1280 = 0.625.
	 */
	public float getWidthRatio() {
		return ((float) CAMERA_WIDTH) / screenWidth;
	}

	public float getHeightRatio() {
		return ((float) CAMERA_HEIGHT) / screenHeight;
	}

	@Override
	public EngineOptions onCreateEngineOptions() {
		this.camera = new Camera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT);
		
		final EngineOptions engineOptions = new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED,
				new FillResolutionPolicy(), this.camera);
		engineOptions.getRenderOptions().setDithering(true);
		engineOptions.getAudioOptions().setNeedsMusic(true).setNeedsSound(true);
		engineOptions.getTouchOptions().setNeedsMultiTouch(true);

		return engineOptions;
	}

	@Override
	public Engine onCreateEngine(EngineOptions pEngineOptions) {
		// Kept as MyEngine so onSetContentView can pass it to the renderer and so engine start and
		// stop reach onStartEngine and onStopEngine.
		engine = new MyEngine(pEngineOptions, this);
		engine.enableVibrator(this);
		return engine;
	}

	@Override
	protected void onSetContentView() {
		final FrameLayout frameLayout = new FrameLayout(this);
		final android.widget.FrameLayout.LayoutParams frameLayoutLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

		mRenderSurfaceView = new RenderSurfaceView(this);
		// 8 bits per colour channel, a 24-bit depth buffer and no stencil, matching the RGBA_8888
		// surface format.
		mRenderSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 24, 0);
		mRenderSurfaceView.setRenderer(engine, this);
		mRenderSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);

		final android.widget.FrameLayout.LayoutParams surfaceViewLayoutParams = new FrameLayout.LayoutParams(
				(ViewGroup.MarginLayoutParams) BaseGameActivity.createSurfaceViewLayoutParams());
		frameLayout.addView(mRenderSurfaceView, surfaceViewLayoutParams);

		// Added after the surface, so the FrameLayout draws the banners above the game.
		frameLayout.addView(AdManager.getBannerAd(), AdManager.getBannerAdLayoutParams());
		frameLayout.addView(AdManager.getSmartBannerAd(), AdManager.getSmartBannerAdLayoutParams());

		this.setContentView(frameLayout, frameLayoutLayoutParams);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected Scene onCreateScene() {
		// Creates the zero-gravity world that setPaused pauses. No scene is returned here.
		physicsWorld = new PausablePhysicsWorld(new Vector2(0, 0), false);
		return null;
	}

	@Override
	protected void onCreateResources() {

	}

	private void registerRestart() {

		// Wraps the previous default handler. Only exceptions whose message mentions
		// eglSwapBuffers open the restart dialog on the UI thread; all others are passed on.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				Logger.e("PGA", "uncaught exception " + e);
				if (e.getMessage().contains("eglSwapBuffers")) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showDialog(RESTART_DIALOG);
						}
					});
				} else {
					defaultHandler.uncaughtException(thread, e);
				}
			}
		});
	}

	protected void setPaused(boolean paused) {
		pause = paused;
		// Keeps the inherited mGamePaused flag in step with this class's own state.
		mGamePaused = pause;

		// Null checks let setPaused run before the scene or engine exist.
		if (physicsWorld != null) {
			physicsWorld.setPaused(pause);
		}

		if (mEngine != null) {
			if (pause) {
				// Pausing marks the activity pauseable, so later resumes and back presses go
				// through the pause dialog.
				pauseable = true;
				mEngine.stop();
			} else {
				mEngine.start();
			}
		}
	}

	public void hidePauseDialog() {
		// dismissDialog throws for an id never shown through showDialog, so it is called only
		// while the dialog is showing.
		if (pauseDialog != null && pauseDialog.isShowing()) {
			dismissDialog(PAUSE_DIALOG);
		}
	}

	public void showPauseDialog() {
		// Posted to the UI thread so callers such as the engine update thread may use it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showDialog(PAUSE_DIALOG);
			}
		});
	}

	public boolean isPaused() {
		return pause;
	}

	@Override
	public synchronized void onResumeGame() {
		// The game resumes directly when it is not pauseable, was restored, or the subclass
		// reports no pause dialog. Otherwise it stays paused behind the dialog until the player
		// continues.
		if (!pauseable || restored || !isPauseAvailable()) {
			super.onResumeGame();
			setPaused(false);
			hidePauseDialog();
		} else {
			setPaused(true);
			showPauseDialog();
		}
	}

	@Override
	public synchronized void onPauseGame() {
		// Pauses and hides the dialog before the engine pauses. onResumeGame shows it again when
		// needed.
		if (pauseable) {
			setPaused(true);
			hidePauseDialog();
		}

		super.onPauseGame();
	}

	@Override
	public void onBackPressed() {
		// When pauseable, back opens the pause dialog. Otherwise the default back action runs only
		// if no rate dialog was shown.
		if (pauseable) {
			setPaused(true);
			showDialog(PAUSE_DIALOG);
		} else if(!showRateDialogIfPossible(true)) {
			super.onBackPressed();
		}
	}

	/**
	 * Called by MyEngine after the engine starts. Empty here, as is onStopEngine.
	 */
	public void onStartEngine(){

	}
	
	public void onStopEngine(){

	}

	public boolean isPauseable() {
		return pauseable;
	}
	
	public void setPauseable(boolean pauseable) {
		this.pauseable = pauseable;
	}
}
