/*
 * Holds the damage stages of one building line as Buildings objects, one per texture region, with
 * index 0 intact and later indexes more damaged. Changing the index shows the new stage and hides
 * the previous one, and getHealth turns the index into a fraction.
 */
package com.mobile.bizo.fiszki.bomber;

import java.util.ArrayList;
import java.util.List;

import org.andengine.engine.Engine;
import org.andengine.entity.IEntity;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class DestroyableBuildings {

	private int lineId;
	private List<Buildings> buildings;
	private int currentBuildingsNumber;

	public DestroyableBuildings(final int lineId, final float x, final float y, final List<TextureRegion> textureRegions, final VertexBufferObjectManager pVertexBufferObjectManager, final IEntity parent,
			final Engine engine, final PhysicsWorld physicsWorld) {
		this.lineId = lineId;
		currentBuildingsNumber = 0;
		buildings = new ArrayList<Buildings>();
		for (ITextureRegion textureRegion : textureRegions) {
			// Each stage gets its own copy of its region and is bottom-aligned at y, since its top
			// is y minus its height.
			buildings.add(new Buildings(x, y - textureRegion.getHeight(), textureRegion.deepCopy(), pVertexBufferObjectManager, this, parent, engine, physicsWorld));
		}
		// Only the intact stage starts attached; an empty region list throws here.
		buildings.get(0).show();
	}

	public int getLineId() {
		return lineId;
	}

	public int getCurrentBuildingsNumber() {
		return currentBuildingsNumber;
	}

	public void setCurrentBuildingsNumber(int currentBuildingsNumber) {
		// The new stage is shown before the old one is hidden; passing the current index just
		// shows it again.
		buildings.get(currentBuildingsNumber).show();
		if (this.currentBuildingsNumber != currentBuildingsNumber)
			buildings.get(this.currentBuildingsNumber).hide();
		this.currentBuildingsNumber = currentBuildingsNumber;
	}

	public void destroyBuildings() {
		// Stops at the last stage, so further hits leave it in place.
		if (currentBuildingsNumber + 1 < buildings.size()) {
			currentBuildingsNumber++;
			buildings.get(currentBuildingsNumber).show();
			buildings.get(currentBuildingsNumber - 1).hide();
		}
	}

	public void resetBuildings() {
		setCurrentBuildingsNumber(0);
	}
	
	/** Return how many percent healthiness from 0 to 1. */
	public float getHealth() {
		// Uses float division: 4 stages at index 1 give 1 - 1/3 = 0.67, and a single stage gives 1
		// - 0/0, which is NaN.
		return 1 - currentBuildingsNumber / (buildings.size() - 1.f);
	}
}
