/*
 * Drives one Marmot on a test scene and counts its listener's show and hide callbacks in two
 * fields. show, startTalking and hide are called in that order, with the clock advanced between
 * them. A final wait proves that neither callback fires a second time.
 */
package com.mobile.bizo.fiszki.marmots;

import static com.mobile.bizo.fiszki.TestScreen.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.fiszki.TestScreen;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A marmot rises out of its hole in about a quarter second, talks, and goes back down, reporting each move once. */
@RunWith(RobolectricTestRunner.class)
public class MarmotTest {
	private int shown;
	private int hidden;

	@Test
	public void showTalkAndHideReportCompletionOnce() {
		TestScreen screen = new TestScreen();
		Marmot marmot = new Marmot(100, 100, TiledTextureRegion.create(null, 0, 0, 260, 20, 13, 1), new VertexBufferObjectManager());
		marmot.setListener(new Marmot.OnMarmotMoveListener() {
			@Override
			public void onShowCompleted(Marmot m) {
				shown++;
			}

			@Override
			public void onHideCompleted(Marmot m) {
				hidden++;
			}
		});
		screen.scene.attachChild(marmot);
		assertFalse(marmot.isShowed());

		marmot.show();
		run(200);
		assertTrue(marmot.isShowed());
		// At 200 ms the marmot already counts as showed, but its rise has not finished, so no
		// callback has arrived yet.
		assertEquals(0, shown);
		run(100);
		assertEquals(1, shown);
		assertTrue(marmot.isStandingTileSet());

		marmot.startTalking();
		run(150);
		assertTrue(marmot.isTalking());
		run(1000);
		// Talking goes on for over a second with no further call.
		assertTrue(marmot.isTalking());

		marmot.hide();
		run(300);
		// The 300 ms descent ends with exactly one hide callback.
		assertFalse(marmot.isShowed());
		assertEquals(1, hidden);
		run(1000);
		assertEquals(1, shown);
		assertEquals(1, hidden);
	}
}
