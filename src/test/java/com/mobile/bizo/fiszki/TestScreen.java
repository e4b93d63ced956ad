/*
 * Gives touch tests an AndEngine Engine with an empty scene and a plain View as the touch surface,
 * started in the constructor. Tests attach entities to scene and register their touch areas, then
 * call touch or tap with scene coordinates. run advances the main looper between steps.
 */
package com.mobile.bizo.fiszki;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.robolectric.RuntimeEnvironment;

/** A started engine on the 800x480 camera showing a scene, touched through a 1600x960 surface (the camera doubled). */
public class TestScreen {
	public final Engine engine = new Engine(new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED, new FillResolutionPolicy(),
			new Camera(0, 0, 800, 480)));
	public final Scene scene = new Scene();
	private final View surface = new View(RuntimeEnvironment.getApplication());

	public TestScreen() {
		// The surface is laid out at twice the camera size, the same factor touch multiplies
		// coordinates by.
		surface.layout(0, 0, 1600, 960);
		engine.setScene(scene);
		engine.start();
	}

	/** A touch at the given scene point, made on the surface at twice the coordinates. */
	public void touch(int action, float sceneX, float sceneY) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, and the trailing 0 is the meta state; the factor
		// 2 maps a scene point such as (200, 120) to surface pixel (400, 240).
		engine.onTouch(surface, MotionEvent.obtain(now, now, action, sceneX * 2, sceneY * 2, 0));
	}

	/** Down, then up at the same point. */
	public void tap(float sceneX, float sceneY) {
		touch(MotionEvent.ACTION_DOWN, sceneX, sceneY);
		touch(MotionEvent.ACTION_UP, sceneX, sceneY);
	}

	/** Idles the main looper (and so the engine's ticks) for that many milliseconds. */
	public static void run(long millis) {
		// Robolectric's paused main looper runs posted work only when idled, so callers run it
		// after each input that should take effect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
