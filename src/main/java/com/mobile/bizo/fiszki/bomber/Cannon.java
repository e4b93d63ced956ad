/*
 * A cannon that the player aims by touch and that fires one Missile at a time. Aiming turns a
 * touch point, taken relative to a fixed global pivot, into an angle in radians. It then rotates
 * the top part's static body on the update thread and moves a direction indicator around the
 * pivot. launchMissile places the missile at the pivot with that angle, gives it the caller's
 * velocity and a spin toward its direction of travel, and plays a muzzle flash. Until setIndicator
 * is called only the body turns, and clean hides the missile and re-aims at the pivot.
 */
package com.mobile.bizo.fiszki.bomber;

import static org.andengine.extension.physics.box2d.util.constants.PhysicsConstants.PIXEL_TO_METER_RATIO_DEFAULT;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.Tag;

import java.util.Arrays;

import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Cannon extends Entity {

	/**
	 * Fire animation length split evenly over its tiles, for example 250 ms per frame with 4
	 * tiles.
	 */
	private static final long FIRE_DURATION_MS = 1000;

	private Sprite cannonBottom, cannonTop;
	private Missile missile;
	private IEntity parent;
	private Engine engine;
	private float angle;
	private PhysicsWorld physicsWorld;
	private Body body;
	private Sprite indDisc, indCenter, indDir;
	/**
	 * globalCenterX and globalCenterY are the aiming pivot in parent coordinates; children use
	 * them minus this entity's position.
	 */
	private float globalCenterX, globalCenterY, indDirDistanceFromCenter, touchX, touchY;
	private AnimatedSprite missileFire;
	private long[] fireFrameDurations;

	public Cannon(final float x, final float y, final float globalCenterX, final float globalCenterY, final ITextureRegion cannonBottomTextureRegion,
			final ITextureRegion cannonTopTextureRegion, final ITextureRegion missileTextureRegion, final ITiledTextureRegion fireTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager,
			final IEntity parent, final Engine engine, final PhysicsWorld physicsWorld) {

		this.setPosition(x, y);
		this.engine = engine;
		this.parent = parent;
		this.physicsWorld = physicsWorld;

		this.globalCenterX = globalCenterX;
		this.globalCenterY = globalCenterY;

		cannonBottom = new Sprite(0, 90, cannonBottomTextureRegion, pVertexBufferObjectManager);
		this.attachChild(cannonBottom);

		cannonTop = new Sprite(35, 20, cannonTopTextureRegion, pVertexBufferObjectManager);
		// The body takes cannonTop's size and position, so cannonTop must exist before this call.
		createBody();
		this.attachChild(cannonTop);

		missile = new Missile(this.globalCenterX - missileTextureRegion.getWidth() / 2, this.globalCenterY - missileTextureRegion.getHeight() / 2, missileTextureRegion, pVertexBufferObjectManager, parent,
				this.engine, this.physicsWorld);

		parent.attachChild(this);

		// The flash is centered horizontally on cannonTop and ends at its vertical middle.
		// Rotating it about its bottom-center swings it around that point.
		missileFire = new AnimatedSprite(cannonTop.getX() + cannonTop.getWidth() / 2 - fireTextureRegion.getWidth() / 2, cannonTop.getY() + cannonTop.getHeight() / 2 - fireTextureRegion.getHeight(),
				fireTextureRegion, pVertexBufferObjectManager);
		missileFire.setRotationCenter(missileFire.getWidth() / 2, missileFire.getHeight());
		fireFrameDurations = new long[missileFire.getTileCount()];
		Arrays.fill(fireFrameDurations, FIRE_DURATION_MS / missileFire.getTileCount());
		missileFire.setVisible(false);
		this.attachChild(missileFire);
	}

	public void setIndicator(final ITextureRegion indCenterTextureRegion, final ITextureRegion indDirTextureRegion, final ITextureRegion indDiscTextureRegion,
			final VertexBufferObjectManager vertexBufferObjectManager) {
		float relativeCenterX = globalCenterX - this.getX();
		float relativeCenterY = globalCenterY - this.getY();

		indDisc = new Sprite(relativeCenterX - indDiscTextureRegion.getWidth() / 2, relativeCenterY, indDiscTextureRegion, vertexBufferObjectManager);
		this.attachChild(indDisc);

		indCenter = new Sprite(relativeCenterX - indCenterTextureRegion.getWidth() / 2, relativeCenterY - indCenterTextureRegion.getHeight() / 2, indCenterTextureRegion, vertexBufferObjectManager);
		this.attachChild(indCenter);

		// The arrow starts 45 pixels below the pivot, so its center is 45 plus half its height
		// away (55 for a 20-tall arrow). updateCannonRotation keeps that radius for every later
		// rotation.
		indDir = new Sprite(relativeCenterX - indDirTextureRegion.getWidth() / 2, relativeCenterY + 45, indDirTextureRegion, vertexBufferObjectManager);
		this.attachChild(indDir);
		indDir.setRotationCenter(indDir.getWidth() / 2, indDir.getHeight() / 2);
		indDirDistanceFromCenter = Math.abs(globalCenterY - this.getY() - (indDir.getY() + indDir.getHeight() / 2));
	}

	public Body getBody() {
		return body;
	}

	public boolean isActive() {
		// The cannon counts as active only while its missile is not in flight; Missile.show and
		// hide flip that flag at once.
		return !missile.isFired();
	}

	private void createBody() {
		FixtureDef cannonTopFixtureDef = PhysicsFactory.createFixtureDef(0.f, 0.5f, 0.5f);
		// A zero mask makes the top's fixture collide with nothing, so the body only carries the
		// rotation.
		cannonTopFixtureDef.filter.maskBits = 0;
		body = PhysicsFactory.createBoxBody(physicsWorld, cannonTop, BodyDef.BodyType.StaticBody, cannonTopFixtureDef);

		PhysicsConnector physicsConnector = new PhysicsConnector(cannonTop, body);
		physicsWorld.registerPhysicsConnector(physicsConnector);
		body.setUserData(new Tag(this, GameActivity.GameTag.BOMBER));
	}

	public void update(float touchX, float touchY) {
		this.touchX = touchX;
		this.touchY = touchY;
		// Angle measured from straight down: a pivot at (100, 200) and a touch at (50, 300) give
		// atan(50/100) = 0.46 rad. At or above the pivot the divisor becomes Float.MIN_NORMAL, so
		// any sideways offset overflows to infinity and gives exactly plus or minus pi/2. Only a
		// touch in line with the pivot leaves 0.
		angle = (float) Math.atan((globalCenterX - touchX) / Math.max(touchY - globalCenterY, Float.MIN_NORMAL));
		// Touch above the center: point straight to the side
		if (angle == 0 && touchY < globalCenterY)
			angle = touchX >= globalCenterX ? -(float) (Math.PI / 2) : (float) (Math.PI / 2);

		updateCannonRotation(angle);
	}

	public void update(float angle) {
		this.angle = angle;
		updateCannonRotation(angle);
	}

	private void updateCannonRotation(final float angle) {
		engine.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				// Only the rotation changes; the body keeps its position.
				body.setTransform(body.getPosition(), angle);
			}
		}, false);

		// The indicator is placed on a circle of radius indDirDistanceFromCenter around the
		// center, on the side of the touch.
		float dx = (float) Math.sin(angle);
		float dy = (float) Math.cos(angle);

		// At angle 0 the indicator sits straight below the pivot. At 0.46 rad it moves left by
		// sin(0.46) = 0.45 of the radius, toward the example touch.
		float indDirX = globalCenterX - this.getX() - dx * indDirDistanceFromCenter;
		float indDirY = globalCenterY - this.getY() + dy * indDirDistanceFromCenter;

		if (indDir != null) {
			indDir.setPosition(indDirX - indDir.getWidth() / 2, indDirY - indDir.getHeight() / 2);
			// setRotation takes degrees, so the radians are scaled by 180/pi.
			indDir.setRotation(angle * (180 / (float) Math.PI));
		}
	}

	public void launchMissile(final float velocityX, final float velocityY) {
		engine.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				missile.show();
				// Body positions are in meters, so the pixel pivot is divided by the ratio; the
				// missile starts at the pivot facing the current aim.
				missile.getBody().setTransform(globalCenterX / PIXEL_TO_METER_RATIO_DEFAULT, globalCenterY / PIXEL_TO_METER_RATIO_DEFAULT, angle);
				missile.setVisible(true);
				missile.getBody().setLinearVelocity(velocityX, velocityY);
				setAngularVelocity(missile.getBody(), missile.getBody().getLinearVelocity(), angle);

				missileFire.setRotation(angle * 180 / (float) Math.PI);
				missileFire.setVisible(true);
				missileFire.animate(fireFrameDurations, 0, missileFire.getTileCount() - 1, false, new AnimatedSprite.IAnimationListener() {

					@Override
					public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {

					}

					@Override
					public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {

					}

					@Override
					public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {

					}

					@Override
					public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
						missileFire.setVisible(false);
					}
				});
			}
		});
	}

	private void setAngularVelocity(final Body body, final Vector2 linearVelocity, final float angle) {

		// Takes the direction of travel minus pi, reduced by the sign-keeping remainder so it
		// stays within (-2pi, 2pi).
		float desiredAngle = normalize_angle((float) (Math.atan2(linearVelocity.y, linearVelocity.x) - Math.PI));
		float currentAngle = normalize_angle(angle);
		float speed = 0.f;

		float durationFrames = 4;
		float angularVelocity = 0.f;
		float fullTurn = deg2rad(360);

		// The three candidate turns differ by a full circle; the smallest is chosen and divided by
		// 4. A velocity of (-1, 0) gives desired 0 and current 0.46, so the first candidate wins
		// and the spin is -0.46/4 = -0.116. On a tie no branch matches and the spin stays 0.
		float deltaAngle1 = Math.abs(desiredAngle - currentAngle);
		float deltaAngle2 = Math.abs(desiredAngle + fullTurn - currentAngle);
		float deltaAngle3 = Math.abs(desiredAngle - fullTurn - currentAngle);
		if (deltaAngle1 < deltaAngle2 && deltaAngle1 < deltaAngle3) {
			angularVelocity = (desiredAngle - currentAngle) / durationFrames;
		} else if (deltaAngle2 < deltaAngle1 && deltaAngle2 < deltaAngle3) {
			angularVelocity = (desiredAngle + fullTurn - currentAngle) / durationFrames;
		} else if (deltaAngle3 < deltaAngle2 && deltaAngle3 < deltaAngle1) {
			angularVelocity = (desiredAngle - fullTurn - currentAngle) / durationFrames;
		}

		// The sign is flipped unless the x velocity is negative.
		speed = linearVelocity.x < 0 ? angularVelocity : -angularVelocity;
		body.setAngularVelocity(speed);
	}

	public void clean() {
		missile.hide();
		missileFire.stopAnimation();
		missileFire.setVisible(false);

		// Aiming at the pivot itself gives angle 0, which resets the cannon and indicator to
		// straight down.
		update(globalCenterX, globalCenterY);
	}

	private float deg2rad(float angle) {
		return angle * 0.017453292f;
	}

	private float normalize_angle(float angle) {
		// Java's remainder keeps the sign, so -7 becomes about -0.72 rather than a positive angle.
		return angle % 6.28318548f;
	}
}
