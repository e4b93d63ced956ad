/*
 * One visual stage of a building, paired with a static Box2D body that the bomber game can hit.
 * The body is built from an invisible 50-pixel strip hung below the sprite, not from the sprite
 * itself, and it starts inactive. show attaches the sprite and activates the body, while hide
 * detaches and deactivates them on the update thread. The owning DestroyableBuildings is kept so
 * collision code can reach it through the body's tag.
 */
package com.mobile.bizo.fiszki.bomber;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.Tag;

import org.andengine.engine.Engine;
import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Buildings extends Sprite {

	private IEntity parent;
	private Engine engine;
	private PhysicsWorld physicsWorld;
	private Body body;
	private DestroyableBuildings parentBuildings;
	private Rectangle buildingBottom;

	public Buildings(final float x, final float y, final ITextureRegion textureRegion, final VertexBufferObjectManager pVertexBufferObjectManager, DestroyableBuildings parentBuildings, final IEntity parent,
			final Engine engine, final PhysicsWorld physicsWorld) {
		super(x, y, textureRegion, pVertexBufferObjectManager);

		this.parentBuildings = parentBuildings;
		this.parent = parent;
		this.engine = engine;
		this.physicsWorld = physicsWorld;

		// The strip starts at the sprite's bottom edge and spans its full width. A fully
		// transparent color keeps it invisible while it still gives the body its size.
		buildingBottom = new Rectangle(0, getHeight(), getWidth(), 50, pVertexBufferObjectManager);
		buildingBottom.setColor(0.f, 0.f, 0.f, 0.f);
		attachChild(buildingBottom);

		create();
	}

	private void create() {
		FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(0.f, 0.5f, 0.5f);

		body = PhysicsFactory.createBoxBody(physicsWorld, buildingBottom, BodyDef.BodyType.StaticBody, fixtureDef);
		body.setActive(false);

		PhysicsConnector physicsConnector = new PhysicsConnector(buildingBottom, body);
		physicsWorld.registerPhysicsConnector(physicsConnector);
		body.setUserData(new Tag(this, GameActivity.GameTag.BOMBER));
	}

	/** Adds object to the world. */
	public void show() {
		if (!this.hasParent()) {
			parent.attachChild(this);
		}

		// Unlike hide, the body is activated at once on the calling thread rather than deferred.
		body.setActive(true);
	}

	/** Removes object from world. */
	public void hide() {
		engine.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				// Skipped when the sprite is already detached, so a repeated hide does nothing.
				if (hasParent()) {
					parent.detachChild(Buildings.this);
					body.setActive(false);
				}
			}
		});
	}

	public Body getBody() {
		return body;
	}

	public DestroyableBuildings getParentBuildings() {
		return parentBuildings;
	}
}
