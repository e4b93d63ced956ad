/*
 * Creates a fully transparent rectangle on the given parent and a static Box2D box body sized from
 * it, with density 1, elasticity 0.5 and friction 0.5. The body's user data links it back to this
 * wall and the game's tag, and from there to the active flag. Nothing keeps the rectangle and the
 * body in step afterwards, since a static body does not move.
 */
package com.mobile.bizo.fiszki;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.andengine.engine.Engine;
import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * An invisible static box in the shared physics world. The body always collides; the active flag
 * only tells the game whether a hit on this wall counts (e.g. shows an explosion).
 */
public class Wall {
	private final Rectangle shape;
	private final Body body;
	/**
	 * False until setActive is called.
	 */
	private boolean active;

	/** x and y are the top-left corner in the parent's pixels. */
	public Wall(float x, float y, float width, float height, VertexBufferObjectManager vbom, IEntity parent, Engine engine,
			PhysicsWorld physicsWorld, GameActivity.GameTag tag) {
		shape = new Rectangle(x, y, width, height, vbom);
		// Alpha 0 hides the rectangle, while it stays in the scene graph and gives the body its
		// size.
		shape.setColor(1, 1, 1, 0);
		FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(1, 0.5f, 0.5f);
		body = PhysicsFactory.createBoxBody(physicsWorld, shape, BodyDef.BodyType.StaticBody, fixtureDef);
		// Every body in the shared world carries a Tag, so contact handling can tell whose it is.
		body.setUserData(new Tag(this, tag));
		parent.attachChild(shape);
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}
}
