/*
 * Base class for every screen that runs inside the one engine. It holds the shared engine handles,
 * the looping music and the flags of the overlays drawn over the scene. The lifecycle is
 * loadResources, create and reset, then startTutorial, showTapToStartScene, or prestart followed
 * by start. A round ends in showResultDialog, and restart or onGameFinished takes the overlays
 * down. The tutorial and tap-to-start screens are child scenes of gameScene, and each hand-off
 * goes through runOnUpdateThread, so a queued hide runs before the next overlay appears.
 */
package com.mobile.bizo.fiszki;

import android.content.res.AssetManager;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.engine.Engine;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.debug.Debug;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * One screen inside MainActivity (the menu or a game), not an Android Activity. MainActivity loads
 * its resources, creates its scene once, resets and starts it; the game shows a tutorial or the
 * tap-to-start overlay first when needed, and ends with the result dialog.
 */
public abstract class GameActivity implements Localizable {

	/**
	 * The label is the name sent to analytics, while toString (the constant's name) builds the
	 * music file name, the preference keys and the tutorial counters. ALL keys the total points,
	 * and NONE marks a wheel field that gives points instead of a game.
	 */
	public static enum GameTag {
		ALL("All"),
		NONE("None"),
		MENU("Menu"),
		BOMBER("Bomber"),
		INVADERS("Invaders"),
		QUIZ("Quiz"),
		SNAKE("Snake"),
		BALLOONS("Balloons"),
		PAIRS("Pairs"),
		MARMOTS("Marmots"),
		MEMORY("Memory"),
		BLOCKS("Blocks"),
		HELICOPTER("Helicopter"),
		BUGS("Bugs");

		private final String googleAnalyticsLabel;

		private GameTag(String googleAnalyticsLabel) {
			this.googleAnalyticsLabel = googleAnalyticsLabel;
		}

		public String getGoogleAnalyticsLabel() {
			return googleAnalyticsLabel;
		}
	}

	/** A game's state for the instance-state bundle; games extend it with their own fields. */
	public static class GameSave implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Starts true; only an explicit setLoadTextures(false) clears it.
		 */
		private boolean loadTextures = true;
		private boolean tutorialShown;
		private boolean tapToStartShown;
		private boolean resultDialogShown;

		public boolean isLoadTextures() {
			return loadTextures;
		}

		public void setLoadTextures(boolean loadTextures) {
			this.loadTextures = loadTextures;
		}

		public boolean isTutorialShown() {
			return tutorialShown;
		}

		public void setTutorialShown(boolean tutorialShown) {
			this.tutorialShown = tutorialShown;
		}

		public boolean isTapToStartShown() {
			return tapToStartShown;
		}

		public void setTapToStartShown(boolean tapToStartShown) {
			this.tapToStartShown = tapToStartShown;
		}

		public boolean isResultDialogShown() {
			return resultDialogShown;
		}

		public void setResultDialogShown(boolean resultDialogShown) {
			this.resultDialogShown = resultDialogShown;
		}
	}

	/**
	 * Asset folder searched for the music file; it is also set as the MusicFactory base path
	 * before loading.
	 */
	private static final String MUSIC_DIRECTORY = "sfx/music";
	/**
	 * Seconds of engine time between showResultDialogDelayed and the dialog.
	 */
	private static final float RESULT_DIALOG_DELAY = 1.5f;

	protected MainActivity mainActivity;
	protected AssetManager assets;
	protected Engine engine;
	protected VertexBufferObjectManager vboManager;
	protected Scene gameScene;
	protected PhysicsWorld physicsWorld;
	/**
	 * Read by hideOverlays to decide what to take down, and by nextTutorialStep to ignore taps
	 * once the tutorial is hidden.
	 */
	protected boolean isTutorialShown;
	protected boolean isTapToStartShown;

	private Music music;
	private boolean created;
	/**
	 * True from start() until the result dialog, cleanResources or onGameFinished. It lets start
	 * play the music only once and lets onStartEngine resume it only during play.
	 */
	private boolean running;
	private boolean launchedAsExtra;
	private boolean oneTimeFastPrestartEnabled;
	private boolean resultDialogShownFromSave;
	/**
	 * Latches the result dialog for the round; only reset() clears it.
	 */
	private boolean resultDialogRequested;

	/**
	 * tutorialConfigs holds the pages of the running tutorial, and tutorialStep is the index of
	 * the page on screen; null pages mean no tutorial is running.
	 */
	private List<Runnable> tutorialConfigs;
	private Runnable tutorialFinishedCallback;
	private int tutorialStep;

	public GameActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		this.assets = mainActivity.getAssets();
		this.engine = mainActivity.getEngine();
		this.vboManager = mainActivity.getVertexBufferObjectManager();
	}

	public abstract GameTag getTag();

	/** Builds the scene once; it must assign gameScene (and return it). */
	protected abstract Scene createScene();

	protected abstract void clean();

	protected abstract boolean isGameLost();

	public abstract GameSave save();

	public abstract void load(GameSave save);

	/**
	 * Games create their textures and sounds first and call this last. Here the background music
	 * named by getMusicFilename() is loaded; a game without a music file plays none.
	 */
	public void loadResources(boolean buildAtlases) {
		// For example, BOMBER looks for bomber.ogg.
		String musicFilename = getMusicFilename();
		// a reload without cleanResources in between must not leave the old music playing
		mainActivity.releaseMusic(music);
		music = null;
		try {
			// assets.list checks first that the file exists, so a game without its ogg gets null
			// music instead of an exception from the factory.
			if(musicFilename != null && Arrays.asList(assets.list(MUSIC_DIRECTORY)).contains(musicFilename)) {
				// The factory's base path is static, so it is set before every load.
				MusicFactory.setAssetBasePath(MUSIC_DIRECTORY + "/");
				music = MusicFactory.createMusicFromAsset(mainActivity.getEngine().getMusicManager(), mainActivity, musicFilename);
				music.setLooping(true);
			}
		} catch(IOException e) {
			Debug.e(e);
		}
	}

	/** Frees the music and every sound of getSounds(); called when the game is left or parked. */
	public void cleanResources() {
		// Cleared first, so onStartEngine cannot resume music that is being released.
		running = false;
		mainActivity.releaseMusic(music);
		music = null;
		for(BaseAudioEntity sound : getSounds()) {
			mainActivity.releaseSound(sound);
		}
	}

	protected String getMusicFilename() {
		// Locale.US keeps the lowercasing independent of the device language, so HELICOPTER always
		// gives helicopter.ogg.
		return getTag().toString().toLowerCase(Locale.US) + ".ogg";
	}

	protected BaseAudioEntity[] getSounds() {
		// With no sounds, the loops in cleanResources and the engine hooks do nothing.
		return new BaseAudioEntity[0];
	}

	public void setPhysicsWorld(PhysicsWorld physicsWorld) {
		this.physicsWorld = physicsWorld;
	}

	public void create() {
		Scene scene = createScene();
		// A null return keeps any gameScene the game assigned itself.
		if(scene != null) {
			gameScene = scene;
		}
		created = true;
	}

	public boolean isCreated() {
		return created;
	}

	public void setLaunchedAsExtra(boolean launchedAsExtra) {
		this.launchedAsExtra = launchedAsExtra;
	}

	public boolean isLaunchedAsExtra() {
		return launchedAsExtra;
	}

	/** Set for a game restored from a save; the next prestart uses it up. */
	public void setOneTimeFastPrestartEnabled(boolean enabled) {
		this.oneTimeFastPrestartEnabled = enabled;
	}

	/** The result dialog was up when the game was saved: its points were credited then. */
	public void setResultDialogShownFromSave(boolean shown) {
		this.resultDialogShownFromSave = shown;
	}

	public void setTutorialShown(boolean shown) {
		isTutorialShown = shown;
	}

	public boolean isTutorialShown() {
		return isTutorialShown;
	}

	public void setTapToStartShown(boolean shown) {
		isTapToStartShown = shown;
	}

	public boolean isTapToStartShown() {
		return isTapToStartShown;
	}

	/** Audio pauses and resumes with the engine (MainActivity.onStopEngine/onStartEngine). */
	public void onStartEngine() {
		// Music resumes only during play, so a game waiting for its tap or showing its result
		// stays silent; sounds resume either way.
		if(running) {
			mainActivity.resumeMusic(music);
		}
		for(BaseAudioEntity sound : getSounds()) {
			mainActivity.resumeSound(sound);
		}
	}

	public void onStopEngine() {
		// Music is paused whether or not the game is running.
		mainActivity.pauseMusic(music);
		for(BaseAudioEntity sound : getSounds()) {
			mainActivity.pauseSound(sound);
		}
	}

	/** The engine stops and starts with the app, which pauses and resumes the audio. */
	public void onAppShown() {
	}

	public void onAppHidden() {
	}

	/** Back to a new round's state; games reset their own state first and call this last. */
	public void reset() {
		// Clearing the latch lets the next round show its result dialog again.
		resultDialogRequested = false;
		resultDialogShownFromSave = false;
		isTutorialShown = false;
		isTapToStartShown = false;
	}

	/** Puts the scene on screen; runs before the tutorial, tap-to-start or start. */
	protected void prestart() {
		oneTimeFastPrestartEnabled = false;
		showScene();
	}

	private void showScene() {
		// Scenes are swapped only when a different one is current, so prestart and start can both
		// call this.
		if(gameScene != null && mainActivity.getEngine().getScene() != gameScene) {
			mainActivity.getEngine().setScene(gameScene);
		}
	}

	/** Begins play; games call this first. Runs once per game start, not when unpausing. */
	public void start() {
		showScene();
		// A second start in the same run, such as after the tutorial, does not play the music
		// again.
		if(!running) {
			running = true;
			mainActivity.playMusic(music);
		}
		// while a game is played; MainActivity.onGameExit hides them
		if(mainActivity.getMenuActivity() != this) {
			AdManager.showBannerAd();
			AdManager.showSmartBannerAd();
		}
	}

	/** Pause dialog "Restart" and the result dialog's new round. */
	public void restart() {
		// The whole restart is queued on the engine's update thread, so the scene is not changed
		// mid-update.
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				if(mainActivity.getResultDialog().isShowing()) {
					mainActivity.getResultDialog().hide();
				}
				// Overlays must go down before reset(), because reset clears the flags
				// hideOverlays reads and would leave them on screen.
				hideOverlays();
				clean();
				reset();
				onRestartBeforeStart();
				// after the queued hide of an overlay, so it cannot take down the next one
				mainActivity.runOnUpdateThread(new Runnable() {
					@Override
					public void run() {
						// A restart may show tap-to-start again but never the tutorial.
						if(isTapToStartNeeded()) {
							showTapToStartScene();
						} else {
							prestart();
							start();
						}
					}
				});
			}
		});
	}

	protected void onRestartBeforeStart() {
	}

	/** Called when the user leaves the game for the menu. */
	public void onGameFinished() {
		// Cleared so onStartEngine no longer resumes the music.
		running = false;
		mainActivity.stopMusic(music);
		hideOverlays();
	}

	private void hideOverlays() {
		if(isTutorialShown) {
			hideTutorial();
		}
		if(isTapToStartShown) {
			isTapToStartShown = false;
			// The listener is removed before hiding, so a late tap cannot start the game.
			mainActivity.getTapToStartScene().setListener(null);
			mainActivity.getTapToStartScene().hide();
		}
	}

	/** True when the back key was used up by the game. */
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onLanguageChanged(String oldLanguage, String newLanguage) {
	}

	protected void playSound(BaseAudioEntity sound) {
		mainActivity.playSound(sound);
	}

	protected void resumeSound(BaseAudioEntity sound) {
		mainActivity.resumeSound(sound);
	}

	protected void pauseSound(BaseAudioEntity sound) {
		mainActivity.pauseSound(sound);
	}

	protected void stopSound(BaseAudioEntity sound) {
		mainActivity.stopSound(sound);
	}

	protected void releaseSound(BaseAudioEntity sound) {
		mainActivity.releaseSound(sound);
	}

	// result dialog

	/**
	 * Shows the end-of-round panel. A round shows it once: later calls for the same loss are
	 * ignored. updateUserPoints is false for a game restored already lost, whose points were
	 * credited before the save.
	 */
	protected void showResultDialog(int score, boolean updateUserPoints) {
		// Repeated calls in the same round return here until reset().
		if(resultDialogRequested) {
			return;
		}
		resultDialogRequested = true;
		running = false;
		mainActivity.stopMusic(music);
		// Points are credited only when the caller asks and the dialog was not already up when the
		// game was saved: a restored lost game passes false.
		mainActivity.getResultDialog().show(this, score, updateUserPoints && !resultDialogShownFromSave);
	}

	/** The same after a short delay, so the last move stays visible first. */
	protected void showResultDialogDelayed(final int score, final boolean updateUserPoints) {
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				// The timer is registered from the update thread, and its callback queues one more
				// runnable that removes the spent handler and shows the dialog.
				gameScene.registerUpdateHandler(new TimerHandler(RESULT_DIALOG_DELAY, new ITimerCallback() {
					@Override
					public void onTimePassed(final TimerHandler timerHandler) {
						mainActivity.runOnUpdateThread(new Runnable() {
							@Override
							public void run() {
								gameScene.unregisterUpdateHandler(timerHandler);
								// The latch still applies, so a delayed call after an immediate
								// one shows nothing.
								showResultDialog(score, updateUserPoints);
							}
						});
					}
				}));
			}
		});
	}

	// tutorial and tap to start

	protected List<Runnable> getTutorialConfigs() {
		// Empty by default, which makes isTutorialNeeded false.
		return new java.util.ArrayList<Runnable>();
	}

	/** How many times the tutorial is shown when the Help setting is off. */
	protected int getMaxTutorialShowsWithoutEnabledHelp() {
		return 2;
	}

	/** With Help on every start shows the tutorial; with it off, only the first few. */
	public boolean isTutorialNeeded() {
		if(getTutorialConfigs().isEmpty()) {
			return false;
		}
		int userID = mainActivity.getCurrentUserID();
		// With Help off and the default limit of 2, shows 0 and 1 get the tutorial and the third
		// start does not; onTutorialEnded raises the count.
		return mainActivity.getDBHelper().getDBSelect().isHelpEnabled(userID)
				|| mainActivity.getDBHelper().getDBSelect().getTutorialShows(getTag().toString(), userID) < getMaxTutorialShowsWithoutEnabledHelp();
	}

	public void startTutorial() {
		prestart();
		showTutorial();
	}

	protected void showTutorial() {
		startTutorial(getTutorialConfigs(), new Runnable() {
			@Override
			public void run() {
				onTutorialEnded();
			}
		});
	}

	/** Shows the pages one per tap over the running scene, then runs onFinished. */
	protected void startTutorial(List<Runnable> configs, Runnable onFinished) {
		// The state is set before the first page runs, so the page's code already sees
		// isTutorialShown true.
		tutorialConfigs = configs;
		tutorialFinishedCallback = onFinished;
		tutorialStep = 0;
		isTutorialShown = true;
		Tutorial tutorial = mainActivity.getTutorial();
		tutorial.setOnSceneTouchListener(new IOnSceneTouchListener() {
			@Override
			public boolean onSceneTouchEvent(Scene scene, TouchEvent touchEvent) {
				// Only a press turns the page; returning true also swallows move and release
				// events.
				if(touchEvent.isActionDown()) {
					nextTutorialStep();
				}
				return true;
			}
		});
		// Only touch is modal: the game keeps drawing and updating under the tutorial but gets no
		// touches.
		gameScene.setChildScene(tutorial, false, false, true);
		// An empty page list ends at once, because the first step moves the index to 1, past the
		// end, and runs onFinished.
		if(configs.isEmpty()) {
			nextTutorialStep();
		} else {
			configs.get(0).run();
		}
	}

	private void nextTutorialStep() {
		// Stops taps that come after hideTutorial, or after the last page while the listener is
		// still set.
		if(!isTutorialShown || tutorialConfigs == null) {
			return;
		}
		tutorialStep++;
		if(tutorialStep < tutorialConfigs.size()) {
			tutorialConfigs.get(tutorialStep).run();
		} else {
			// The callback is taken and the state cleared before it runs, so further taps stop at
			// the guard. With 3 pages, taps move the index 0→1→2, and the third tap runs the
			// callback.
			Runnable callback = tutorialFinishedCallback;
			tutorialConfigs = null;
			tutorialFinishedCallback = null;
			if(callback != null) {
				callback.run();
			}
		}
	}

	protected void hideTutorial() {
		isTutorialShown = false;
		tutorialConfigs = null;
		Tutorial tutorial = mainActivity.getTutorial();
		tutorial.setOnSceneTouchListener(null);
		tutorial.clean();
		tutorial.hide();
	}

	/** Counts the show, hides the tutorial and goes on to tap-to-start or the game. */
	protected void onTutorialEnded() {
		hideTutorial();
		// Counted per game tag and user; isTutorialNeeded compares this count with the limit.
		mainActivity.getDBHelper().getDBSelect().incTutorialShows(getTag().toString(), mainActivity.getCurrentUserID());
		// after the queued hide, so it cannot take down the next overlay
		mainActivity.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				if(isTapToStartNeeded()) {
					showTapToStartScene();
				} else {
					start();
				}
			}
		});
	}

	protected boolean isTapToStartNeeded() {
		// By default every start waits for a tap.
		return true;
	}

	public void showTapToStartScene() {
		// prestart puts the scene on screen first. The flag is set so hideOverlays can take the
		// overlay down if the game is left before the tap.
		prestart();
		isTapToStartShown = true;
		final TapToStartScene tapToStartScene = mainActivity.getTapToStartScene();
		tapToStartScene.setListener(new TapToStartScene.TapToStartListener() {
			@Override
			public void onTap() {
				// The listener is cleared first, so a second tap before the hide takes effect does
				// nothing.
				tapToStartScene.setListener(null);
				isTapToStartShown = false;
				tapToStartScene.hide();
				// start is queued, so it runs after the hide has been processed.
				mainActivity.runOnUpdateThread(new Runnable() {
					@Override
					public void run() {
						start();
					}
				});
			}
		});
		// Modal for update and touch but not drawing: the game stays visible but frozen until the
		// tap.
		gameScene.setChildScene(tapToStartScene, false, true, true);
	}
}
