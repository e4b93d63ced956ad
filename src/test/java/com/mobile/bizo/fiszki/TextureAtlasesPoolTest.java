/*
 * Creates a TextureAtlasesPool and registers a listener that records obtained and loaded atlases.
 * It then fills two large atlases from the gfx/bugs/ assets and builds them. Obtaining is reported
 * at once, but the load to hardware is reported only after the main looper idles, so the test
 * checks loaded before and after idling. Splash and tutorial atlases come from the same pool but
 * never reach the listener, and obtainSmallAtlas(1) throws IllegalArgumentException with this
 * pool.
 */
package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.res.AssetManager;
import android.os.Looper;

/** A game's atlases come from the pool; the pool reports each pooled atlas once it reaches the hardware. */
@RunWith(RobolectricTestRunner.class)
public class TextureAtlasesPoolTest {

	@Test
	public void pooledAtlasesReportObtainAndLoadSinglesDoNot() throws Exception {
		TextureAtlasesPool pool = new TextureAtlasesPool(new TextureManager(), 1, 3, 2);
		// Idles before the listener is set, so work already posted to the looper runs without
		// being recorded.
		shadowOf(Looper.getMainLooper()).idle();
		final List<BuildableBitmapTextureAtlas> obtained = new ArrayList<BuildableBitmapTextureAtlas>();
		final List<BuildableBitmapTextureAtlas> loaded = new ArrayList<BuildableBitmapTextureAtlas>();
		pool.setTextureAtlasesPoolListener(new TextureAtlasesPool.ITextureAtlasesPoolListener() {
			@Override public void onObtainAtlas(BuildableBitmapTextureAtlas atlas) { obtained.add(atlas); }
			@Override public void onAtlasLoadedToHardware(BuildableBitmapTextureAtlas atlas) { loaded.add(atlas); }
		});

		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		// Both asset names below resolve under gfx/bugs/.
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/bugs/");
		BuildableBitmapTextureAtlas bugs = pool.obtainLargeAtlas(0);
		BuildableBitmapTextureAtlas background = pool.obtainLargeAtlas(1);
		// The ladybird image is cut into 5 columns by 3 rows of tiles.
		BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(bugs, assets, "orange_ladybird.png", 5, 3);
		BitmapTextureAtlasTextureRegionFactory.createFromAsset(background, assets, "background.png");
		bugs.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
		background.build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
		// Obtained atlases are reported as soon as they are handed out, in call order, before any
		// load.
		assertEquals(Arrays.asList(bugs, background), obtained);
		assertTrue(loaded.isEmpty());

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, loaded.size());
		// containsAll rather than equals, because the two loads are not required to arrive in
		// obtain order.
		assertTrue(loaded.containsAll(obtained));

		pool.obtainSplashAtlas().build(new BlackPawnTextureAtlasBuilder<>(1, 1, 1));
		pool.obtainTutorialAtlas();
		shadowOf(Looper.getMainLooper()).idle();
		// Both counts stay at 2: splash and tutorial atlases are handed out and loaded without
		// being reported.
		assertEquals(2, obtained.size());
		assertEquals(2, loaded.size());

		try {
			// With this pool's constructor arguments, small atlas 1 is rejected.
			pool.obtainSmallAtlas(1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
