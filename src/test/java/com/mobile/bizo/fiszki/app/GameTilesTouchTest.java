/*
 * Places one GameEntity tile at (100, 100) on a TestScreen, registers only its click area with the
 * scene, and records the tile's name on each click. tile passes fixed sizes and texture regions
 * without textures, so only geometry and touch handling are exercised. start must run before tile,
 * because tile uses the font that start creates.
 */
package com.mobile.bizo.fiszki.app;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.TestScreen;

import java.util.ArrayList;
import java.util.List;

import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A game tile (130x189) tapped through the engine's touch path. */
@RunWith(RobolectricTestRunner.class)
public class GameTilesTouchTest {
	private TestScreen screen;
	private Font font;
	private final VertexBufferObjectManager vbom = new VertexBufferObjectManager();
	private final List<String> clicked = new ArrayList<String>();

	private GameEntity tile(float x, float y, final String name) {
		return new GameEntity(x, y, 130, 121, 68, new TextureRegion(null, 0, 0, 64, 64), new TextureRegion(null, 0, 0, 32, 32), font, name, vbom,
				new ClickableRectangle.OnClickListener() {
					@Override
					public void onClick(ClickableRectangle clickableRectangle, float touchX, float touchY) {
						clicked.add(name);
					}
				});
	}

	private void start() {
		screen = new TestScreen();
		FontFactory.setAssetBasePath("font/");
		font = FontFactory.createFromAsset(new FontManager(), new TextureManager(), 512, 512, TextureOptions.BILINEAR,
				RuntimeEnvironment.getApplication().getAssets(), "ubuntu.ttf", 40, true, 0xFFFFFFFF);
	}

	@Test
	public void tileClicksOnlyWhenTheTouchBeganOnIt() {
		start();
		GameEntity blocks = tile(100, 100, "blocks");
		screen.scene.attachChild(blocks);
		screen.scene.registerTouchArea(blocks.getClickArea());

		// (165, 190) lies inside the 130x189 tile starting at (100, 100); this down and up make
		// the one recorded click.
		screen.tap(165, 190);
		// A press that starts at x 400, outside the tile, and ends on it must not click.
		screen.touch(MotionEvent.ACTION_DOWN, 400, 190);
		screen.touch(MotionEvent.ACTION_UP, 165, 190);
		// Only the first tap's click is recorded.
		assertEquals("[blocks]", clicked.toString());
	}
}
