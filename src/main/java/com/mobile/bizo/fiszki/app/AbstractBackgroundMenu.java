/*
 * Builds a menu background entity from six coloured polygons in two horizontal bands (y 0–360 and
 * 360–480), plus a 75×75 back area in the top-left corner whose click calls
 * `menuActivity.onBackPressed()`, with the back sprite drawn over that corner. Subclasses inherit
 * the shared references to the activities and scene. They also inherit `touchAreas`, which already
 * holds the back area.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.MainActivity;
import com.mobile.bizo.fiszki.Polygon;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

public abstract class AbstractBackgroundMenu extends Entity {

	protected Sprite backSprite;
	protected ClickableRectangle back;
	protected List<ITouchArea> touchAreas = new ArrayList<ITouchArea>();
	protected MainActivity mainActivity;
	protected MenuActivity menuActivity;
	protected Scene gameScene;

	public AbstractBackgroundMenu(float pX, float pY, VertexBufferObjectManager vboManager, final MainActivity mainActivity, final MenuActivity menuActivity, final Scene gameScene, TextureRegion backSpriteRegion) {
		super(pX, pY);

		this.mainActivity = mainActivity;
		this.menuActivity = menuActivity;
		this.gameScene = gameScene;

		// Each band is three polygons side by side, overlapping by two pixels: 183+529 = 712 ends
		// past the third piece's start at 710, and 183+554 = 737 past its slanted bottom-left at
		// 735. This leaves no gap along the seams.
		createPolygon(0, 0, new float[] { 0, 185, 185, 0 }, new float[] { 0, 0, 360, 360 }, new Color(23 / 255f, 114 / 255f, 197 / 255f), vboManager);
		createPolygon(183, 0, new float[] { 0, 529, 554, 0 }, new float[] { 0, 0, 360, 360 }, new Color(2 / 255f, 101 / 255f, 191 / 255f), vboManager);
		createPolygon(710, 0, new float[] { 0, 90, 90, 25 }, new float[] { 0, 0, 360, 360 }, new Color(21 / 255f, 113 / 255f, 196 / 255f), vboManager);

		createPolygon(0, 360, new float[] { 0, 185, 185, 0 }, new float[] { 0, 0, 120, 120 }, new Color(35 / 255f, 132 / 255f, 214 / 255f), vboManager);
		// The same two-pixel overlap holds in the lower band: 183+554 = 737 against 735, and
		// 183+562 = 745 against 735+8 = 743.
		createPolygon(183, 360, new float[] { 0, 554, 562, 0 }, new float[] { 0, 0, 120, 120 }, new Color(19 / 255f, 122 / 255f, 209 / 255f), vboManager);
		createPolygon(735, 360, new float[] { 0, 65, 65, 8 }, new float[] { 0, 0, 120, 120 }, new Color(34 / 255f, 131 / 255f, 213 / 255f), vboManager);

		// The back hit box covers the same corner as `backSprite`, so the sprite needs no touch
		// handling of its own.
		back = new ClickableRectangle(0, 0, 75, 75, vboManager, new ClickableRectangle.OnClickListener() {
			@Override
			public void onClick(ClickableRectangle clickedRectangle, float touchX, float touchY) {
				AbstractBackgroundMenu.this.menuActivity.onBackPressed();
			}
		});
		attachChild(back);
		// This list only collects areas; nothing in this class registers them with `gameScene`.
		touchAreas.add(back);

		backSprite = new Sprite(0, 0, backSpriteRegion, vboManager);
		// The sprite is attached after the back rectangle, so it draws on top of it.
		attachChild(backSprite);

	}

	/**
	 * Each polygon is attached as a child immediately, so later children draw over it.
	 */
	private void createPolygon(float pX, float pY, float[] verticesX, float[] verticesY, Color color, VertexBufferObjectManager vboManager) {
		Polygon polygon = new Polygon(pX, pY, verticesX, verticesY, vboManager);
		polygon.setColor(color);
		attachChild(polygon);
	}

}
