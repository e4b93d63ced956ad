/*
 * A projectile sprite with a dynamic Box2D body that the Cannon fires. The body is created
 * inactive and the sprite hidden. show and hide flip the fired flag at once and defer the
 * visibility and body changes to the update thread. Each frame, while gravity is enabled, a
 * downward force of mass times Earth's gravity is applied at the body's center, and the angle is
 * clamped.
 */
package com.mobile.bizo.fiszki.bomber;

import android.hardware.SensorManager;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.Tag;

import org.andengine.engine.Engine;
import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Missile extends Sprite {

	private IEntity parent;
	private Engine engine;
	private PhysicsWorld physicsWorld;
	private Body body;
	private boolean fired, gravityEnabled;

	public Missile(final float x, final float y, final ITextureRegion textureRegion, final VertexBufferObjectManager pVertexBufferObjectManager,
			final IEntity parent, final Engine engine, final PhysicsWorld physicsWorld) {
		super(x, y, textureRegion, pVertexBufferObjectManager);
		this.engine = engine;
		this.parent = parent;
		this.physicsWorld = physicsWorld;

		create();
	}

	public Body getBody() {
		return body;
	}

	public void show() {
		// Set before the runnable so Cannon.isActive turns false at once.
		fired = true;
		engine.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				setVisible(true);
				body.setActive(true);
			}
		});
	}

	public void hide() {
		fired = false;
		engine.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				setVisible(false);
				// Velocity is zeroed so a later show does not keep the old speed.
				body.setLinearVelocity(0.f, 0.f);
				body.setActive(false);
			}
		}, false);
	}

	public void setGravity(boolean active) {
		this.gravityEnabled = active;
	}

	public boolean isFired() {
		return fired;
	}

	private void create() {
		FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(1.f, 0.5f, 0.5f);

		body = PhysicsFactory.createBoxBody(physicsWorld, this, BodyDef.BodyType.DynamicBody, fixtureDef);
		body.setActive(false);
		setVisible(false);

		PhysicsConnector physicsConnector = new PhysicsConnector(this, body);
		physicsWorld.registerPhysicsConnector(physicsConnector);
		body.setUserData(new Tag(this, GameActivity.GameTag.BOMBER));

		// Gravity is on by default; setGravity can turn it off.
		setGravity(true);
		
		fired = false;
		parent.attachChild(this);
	}

	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
		if (gravityEnabled)
			body.applyForce(0.f, body.getMass() * SensorManager.GRAVITY_EARTH, body.getWorldCenter().x, body.getWorldCenter().y, true);
		// Clamps the body angle to [-pi, pi] every frame before the sprite update.
		body.setTransform(body.getPosition(), Math.min((float) Math.PI, Math.max(-(float) Math.PI, body.getAngle())));
		super.onManagedUpdate(pSecondsElapsed);
	}
}
