/*
 * A falling bomb sprite driven by a Box2D dynamic body, with a trail drawn as its child and a
 * separate fade animation sprite attached to the same parent. The constructor builds the body
 * inactive and hides the sprite, so nothing moves until startFalling activates it on the update
 * thread. stopFalling and changeFallingSpeed also defer their body changes to that thread. The
 * active flag tracks whether the bomb is in flight, and fadeActivated stops a second fade from
 * starting while one plays.
 */
package com.mobile.bizo.fiszki.bomber;

import static org.andengine.extension.physics.box2d.util.constants.PhysicsConstants.PIXEL_TO_METER_RATIO_DEFAULT;

import android.opengl.GLES20;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.mobile.bizo.fiszki.GameActivity;
import com.mobile.bizo.fiszki.Tag;

import java.util.Arrays;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Bomb extends Sprite {

	/**
	 * Total length of the fade animation, split evenly over its tiles: with 5 tiles each frame
	 * lasts 300 ms, and the integer division drops any remainder.
	 */
	public static final long FADE_DURATION_MS = 1500;

	private IEntity parent;
	private Engine engine;
	private PhysicsWorld physicsWorld;
	private int lineId;
	private Body body;
	private ShaderProgram defaultShaderProgram;
	private Sprite trail;
	private AnimatedSprite bombFade;
	private boolean active, fadeActivated;
	private long[] fadeFrameDurations;

	public Bomb(final int lineId, final float x, final float y, final ITextureRegion textureRegion,
			final ITextureRegion trailTextureRegion, final ITiledTextureRegion bombFadeTextureRegion,
			final VertexBufferObjectManager pVertexBufferObjectManager, short category, final IEntity parent,
			final Engine engine, final PhysicsWorld physicsWorld) {
		super(x, y, textureRegion, pVertexBufferObjectManager);

		this.lineId = lineId;
		this.engine = engine;
		this.parent = parent;
		this.physicsWorld = physicsWorld;

		defaultShaderProgram = this.getShaderProgram();
		setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// create must run after parent and physicsWorld are assigned, because it attaches this
		// sprite to parent and builds the body from the sprite's current size and position.
		create(category);

		// Centers the trail horizontally over the bomb and places it above the top edge,
		// overlapping by 8 pixels. A 40-wide bomb with a 10-wide, 30-tall trail puts the trail at
		// (15, -22).
		trail = new BombTrail((textureRegion.getWidth() - trailTextureRegion.getWidth()) / 2, -trailTextureRegion.getHeight() + 8, trailTextureRegion, pVertexBufferObjectManager);
		// A negative z-index puts the trail behind the bomb once the children are sorted.
		trail.setZIndex(-1);
		this.attachChild(trail);

		// The fade sprite is attached to the parent rather than to the bomb, so it stays drawn
		// after fade hides the bomb.
		bombFade = new AnimatedSprite(x, y, bombFadeTextureRegion, pVertexBufferObjectManager);
		fadeFrameDurations = new long[bombFade.getTileCount()];
		Arrays.fill(fadeFrameDurations, FADE_DURATION_MS / bombFade.getTileCount());
		bombFade.setVisible(false);
		parent.attachChild(bombFade);
	}

	/** Prepares object to be used in game. */
	private void create(final short category) {
		FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(1, 0.5f, 0.5f);
		fixtureDef.filter.categoryBits = category;

		body = PhysicsFactory.createBoxBody(physicsWorld, this, BodyDef.BodyType.DynamicBody, fixtureDef);
		// The body starts inactive and the sprite hidden; startFalling switches both on.
		body.setActive(false);
		setVisible(false);

		PhysicsConnector physicsConnector = new PhysicsConnector(this, body);
		physicsWorld.registerPhysicsConnector(physicsConnector);
		// The tag lets collision code get from the body back to this bomb.
		body.setUserData(new Tag(this, GameActivity.GameTag.BOMBER));
		
		active = false;
		parent.attachChild(this);
	}

	public int getLineId() {
		return lineId;
	}

	public Body getBody() {
		return body;
	}

	/** Start falling of the bomb. */
	public void startFalling(final float x, final float y, final float velocity) {
		// Body changes run on the update thread so they do not overlap a physics step; active only
		// becomes true once this runnable has run.
		engine.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				setVisible(true);
				body.setActive(true);
				// Box2D positions are in meters and refer to the body's center, so x is used as
				// the center and y as the top edge. The y value is moved down by half the height
				// before both are divided by the pixel-to-meter ratio.
				body.setTransform(x / PIXEL_TO_METER_RATIO_DEFAULT, (y + getHeight() / 2) / PIXEL_TO_METER_RATIO_DEFAULT, 0.f);
				body.setAngularVelocity(0.f);
				body.setLinearVelocity(0.f, velocity);
				active = true;
			}
		});
	}

	/** Modifies current falling speed. */
	public void changeFallingSpeed(final float factor) {
		// Acts only while the bomb is attached. The new velocity is factor times the current
		// vertical velocity, and any horizontal speed is dropped: factor 2 turns 3 m/s into 6 m/s.
		if (this.hasParent()) {
			engine.runOnUpdateThread(new Runnable() {

				@Override
				public void run() {
					body.setLinearVelocity(0.f, factor * body.getLinearVelocity().y);
				}
			});
		}
	}

	/** Stop falling of the bomb. */
	public void stopFalling(final boolean hide) {
		// active is cleared at once, before the deferred body changes, so isActive reports false
		// immediately.
		active = false;
		engine.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				if (hide) {
					setVisible(false);
				}

				body.setLinearVelocity(0.f, 0.f);
				body.setActive(false);
			}
		});
	}

	public void fade() {
		// Ignored while a fade is already playing; the listener clears the flag when the animation
		// ends.
		if (!fadeActivated) {
			fadeActivated = true;
			bombFade.setVisible(true);
			setVisible(false);

			bombFade.animate(fadeFrameDurations, 0, bombFade.getTileCount() - 1, false, new AnimatedSprite.IAnimationListener() {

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
					bombFade.setVisible(false);
					fadeActivated = false;
				}
			});
		}
	}

	public void stopFading() {
		// Rewinds to the first tile and clears the flag so the next fade can start.
		bombFade.stopAnimation(0);
		bombFade.setVisible(false);
		fadeActivated = false;
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		// Keeps the fade sprite bottom-aligned with the bomb: a 40-tall bomb and a 60-tall fade
		// put the fade 20 pixels higher.
		bombFade.setPosition(x, y + getHeight() - bombFade.getHeight());
	}

	public boolean isActive() {
		return active;
	}

	@Override
	protected void preDraw(GLState pGLState, Camera pCamera) {
		super.preDraw(pGLState, pCamera);
	}

	private class BombTrail extends Sprite {

		private ShaderProgram defaultShaderProgram;

		public BombTrail(float pX, float pY, ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
			super(pX, pY, pTextureRegion, pVertexBufferObjectManager);

			setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			defaultShaderProgram = this.getShaderProgram();
		}

		@Override
		protected void preDraw(GLState pGLState, Camera pCamera) {
			super.preDraw(pGLState, pCamera);
		}
	}
}
