/*
 * Drives a ProgressIndicator over a DiscreteProgressBar on TestScreen's engine ticks, checking
 * clamping, the fill callback, a timed drain, pausing the drain and a manual change down to zero.
 */
package com.mobile.bizo.fiszki;

import static com.mobile.bizo.fiszki.TestScreen.run;
import static org.junit.Assert.assertEquals;

import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A game's bar drained by its indicator's timer, as Snake's extra-game bar is, on the engine's own ticks. */
@RunWith(RobolectricTestRunner.class)
public class ProgressIndicatorTest {

	@Test
	public void timerDrainsTheBarUntilPausedAndFillingIsReported() {
		TestScreen screen = new TestScreen();
		TextureRegion item = new TextureRegion(null, 0, 0, 16, 24);
		final float[] shown = {-1};
		// The override records the last ratio the indicator hands the bar.
		DiscreteProgressBar bar = new DiscreteProgressBar(10, 300, 0, -25, 12, new TextureRegion[] {item}, null, new VertexBufferObjectManager()) {
			@Override
			public void updateProgress(float progressRatio) {
				super.updateProgress(progressRatio);
				shown[0] = progressRatio;
			}
		};
		screen.scene.attachChild(bar);
		ProgressIndicator indicator = new ProgressIndicator(bar, screen.engine, screen.scene);
		final int[] filled = {0};
		indicator.setOnProgressChangedListener(new ProgressIndicator.onProgressChangedListener() {
			public void onProgressChanged(float newProgress) {
			}

			public void onProgressFilled() {
				filled[0]++;
			}
		});
		// 130 is clamped to 100, so the bar shows ratio 1 and the fill is reported once.
		indicator.setProgress(130);
		assertEquals(100, indicator.getProgress(), 0);
		assertEquals(1, shown[0], 0);
		assertEquals(1, filled[0]);

		// -5 every 0.5 s: in 5250 ms ten steps fire, 100 - 10 x 5 = 50; the extra 250 ms stays
		// short of the eleventh step.
		indicator.setChangingRate(-5, 0.5f);
		run(5250);
		assertEquals(50, indicator.getProgress(), 0);
		assertEquals(0.5f, shown[0], 0);

		indicator.setChangingRatePaused(true);
		run(3000);
		assertEquals(50, indicator.getProgress(), 0);

		indicator.disableChangingRate();
		indicator.setChangingRatePaused(false);
		// From 50, -80 is clamped at 0, with the drain already off.
		indicator.changeProgress(-80);
		run(2000);
		assertEquals(0, indicator.getProgress(), 0);
		assertEquals(0, shown[0], 0);
	}
}
