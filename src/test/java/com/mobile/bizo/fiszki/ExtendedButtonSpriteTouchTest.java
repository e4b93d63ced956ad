package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A button's enlarged click area takes taps made on a 1600x960 surface (the 800x480 camera doubled). */
@RunWith(RobolectricTestRunner.class)
public class ExtendedButtonSpriteTouchTest {
	private Engine engine;
	private View surface;
	private int clicks;

	private void touch(int action, float sceneX, float sceneY) {
		long now = SystemClock.uptimeMillis();
		engine.onTouch(surface, MotionEvent.obtain(now, now, action, sceneX * 2, sceneY * 2, 0));
	}

	private void tap(float sceneX, float sceneY) {
		touch(MotionEvent.ACTION_DOWN, sceneX, sceneY);
		touch(MotionEvent.ACTION_UP, sceneX, sceneY);
	}

	@Test
	public void clickAreaTakesTapsAroundTheButtonUnlessHiddenDisabledOrLeft() {
		engine = new Engine(new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED, new FillResolutionPolicy(), new Camera(0, 0, 800, 480)));
		surface = new View(RuntimeEnvironment.getApplication());
		surface.layout(0, 0, 1600, 960);
		Scene scene = new Scene();
		engine.setScene(scene);
		engine.start();
		ExtendedButtonSprite button = new ExtendedButtonSprite(300, 200, TiledTextureRegion.create(null, 0, 0, 200, 50, 2, 1),
				new VertexBufferObjectManager(), new ButtonSprite.OnClickListener() {
					@Override
					public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
						clicks++;
					}
				});
		button.setClickArea(-20, -20, 20, 20); // 100x50 button, area 280..420 x 180..270
		scene.attachChild(button);
		scene.registerTouchArea(button);

		tap(285, 185);
		assertEquals(1, clicks);
		tap(275, 185);
		tap(350, 275);
		assertEquals(1, clicks);

		touch(MotionEvent.ACTION_DOWN, 350, 220);
		touch(MotionEvent.ACTION_MOVE, 600, 400);
		touch(MotionEvent.ACTION_UP, 600, 400);
		assertEquals(1, clicks);

		button.setVisible(false);
		tap(350, 220);
		button.setVisible(true);
		button.setEnabled(false);
		tap(350, 220);
		assertEquals(1, clicks);
		button.setEnabled(true);
		tap(350, 220);
		assertEquals(2, clicks);
	}
}
