/*
 * Puts an ExtendedButtonSprite on a TestScreen scene and taps in and around it, checking that
 * setClickArea widens the region that counts as a click and that hidden or disabled buttons, or a
 * touch that leaves before release, give no click. Without a click area only the sprite's own
 * rectangle counts.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.andengine.entity.sprite.ButtonSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A button's enlarged click area takes taps made on a 1600x960 surface (the 800x480 camera doubled). */
@RunWith(RobolectricTestRunner.class)
public class ExtendedButtonSpriteTouchTest {
	/**
	 * JUnit builds a new instance for every test, so each test starts from 0.
	 */
	private int clicks;

	/** A 100x50 button at 300,200 on the screen's scene, counting its clicks. */
	private ExtendedButtonSprite button(TestScreen screen) {
		// A 200x50 region split into 2x1 tiles gives 100x50 tiles, the button's size.
		ExtendedButtonSprite button = new ExtendedButtonSprite(300, 200, TiledTextureRegion.create(null, 0, 0, 200, 50, 2, 1),
				new VertexBufferObjectManager(), new ButtonSprite.OnClickListener() {
					@Override
					public void onClick(ButtonSprite pButtonSprite, float pTouchAreaLocalX, float pTouchAreaLocalY) {
						clicks++;
					}
				});
		screen.scene.attachChild(button);
		// Attaching draws it; registering is what lets the scene pass touches to it.
		screen.scene.registerTouchArea(button);
		return button;
	}

	@Test
	public void clickAreaTakesTapsAroundTheButtonUnlessHiddenDisabledOrLeft() {
		TestScreen screen = new TestScreen();
		ExtendedButtonSprite button = button(screen);
		button.setClickArea(-20, -20, 20, 20); // 100x50 button, area 280..420 x 180..270

		screen.tap(285, 185);
		assertEquals(1, clicks);
		// 275 is left of the area's 280, and 275 is below its 270.
		screen.tap(275, 185);
		screen.tap(350, 275);
		assertEquals(1, clicks);

		// Pressed inside, moved and released outside: no click.
		screen.touch(MotionEvent.ACTION_DOWN, 350, 220);
		screen.touch(MotionEvent.ACTION_MOVE, 600, 400);
		screen.touch(MotionEvent.ACTION_UP, 600, 400);
		assertEquals(1, clicks);

		button.setVisible(false);
		screen.tap(350, 220);
		button.setVisible(true);
		button.setEnabled(false);
		screen.tap(350, 220);
		assertEquals(1, clicks);
		button.setEnabled(true);
		screen.tap(350, 220);
		assertEquals(2, clicks);
	}

	@Test
	public void withoutAClickAreaTheSpriteTakesTaps() {
		TestScreen screen = new TestScreen();
		button(screen);

		screen.tap(350, 220);
		assertEquals(1, clicks);
		// 405 is past the sprite's right edge at 300 + 100.
		screen.tap(405, 220);
		assertEquals(1, clicks);
	}
}
