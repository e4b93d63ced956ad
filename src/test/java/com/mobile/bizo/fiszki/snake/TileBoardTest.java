/*
 * Builds a TileBoard with a font loaded from the app's assets and 48 x 52 tile textures, then
 * checks the first tile of a placed word. Its letter stays hidden until guessed, is scaled to fit
 * a fraction of the tile, is centred on a point given as fractions of the tile, and is fitted
 * again when those fractions change.
 */
package com.mobile.bizo.fiszki.snake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mobile.bizo.fiszki.AligningLimitedText;

import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Snake's answer board: the word's letters sit centred in their tiles, shrunk to fit, and show as they are guessed. */
@RunWith(RobolectricTestRunner.class)
public class TileBoardTest {

	@Test
	public void lettersFitTheirTilesAndShowWhenGuessed() {
		// FontFactory keeps this base path statically, so ubuntu.ttf is read from font/ubuntu.ttf
		// in the assets.
		FontFactory.setAssetBasePath("font/");
		Font font = FontFactory.createFromAsset(new FontManager(), new TextureManager(), 512, 512, TextureOptions.BILINEAR,
				RuntimeEnvironment.getApplication().getAssets(), "ubuntu.ttf", 40, true, 0xFFFFFFFF);
		TextureRegion tile = new TextureRegion(null, 0, 0, 48, 52);
		TiledTextureRegion uncovered = TiledTextureRegion.create(null, 0, 0, 48, 52, 1, 1);
		// 13 frames, each 48 x 52, the size of a tile.
		TiledTextureRegion animation = TiledTextureRegion.create(null, 0, 0, 624, 52, 13, 1);
		TileBoard board = new TileBoard(310, 16, 46, 10, tile, tile, uncovered, tile, animation, font, new VertexBufferObjectManager());

		board.placeWord("gato");
		// Index 3 holds the tile of the word's first letter, 'g', as the assertions below show.
		Tile first = (Tile) board.getChildByIndex(3);
		AligningLimitedText letter = first.getLetterText();
		assertEquals('g', first.getLetter());
		assertFalse(letter.isVisible());
		// Scale 10 is cut down until the letter fits in 80% x 70% of the 48x52 tile, centred at (45%, 37%).
		assertTrue(letter.getWidthScaled() <= 0.8f * 48 + 0.01f && letter.getHeightScaled() <= 0.7f * 52 + 0.01f);
		// Height is the limiting side, exactly 0.7 x 52 = 36.4, so the width stays within 38.4.
		assertEquals(0.7f * 52, letter.getHeightScaled(), 0.01f);
		// The centre x is 0.45 x 48 = 21.6, and the centre y below is 0.37 x 52 = 19.24.
		assertEquals(0.45f * 48, letter.getX() + letter.getWidthScaled() / 2, 0.01f);
		assertEquals(0.37f * 52, letter.getY() + letter.getHeightScaled() / 2, 0.01f);

		assertTrue(board.uncoverNextLetter('g', false));
		assertTrue(letter.isVisible());
		// The covered part is whatever follows the letters uncovered so far.
		assertEquals("ato", board.getWordCoveredPart());

		// Moved and limited again, the letter keeps its fit and centre.
		board.setTilesTextsMaxSize(0.5f, 0.5f);
		board.setTilesTextsPos(0.5f, 0.5f);
		// The height is now 0.5 x 52 = 26, and the centre (24, 26) is the tile's middle.
		assertEquals(26, letter.getHeightScaled(), 0.01f);
		assertEquals(24, letter.getX() + letter.getWidthScaled() / 2, 0.01f);
		assertEquals(26, letter.getY() + letter.getHeightScaled() / 2, 0.01f);
	}
}
