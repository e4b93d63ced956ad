/*
 * Checks four Invaders entities, each attached alone to a bare test scene: the weapon-upgrade
 * pickup, the laser beam, the player ship after an explosion, and the flowing space background.
 * Each test starts its entity, advances the engine clock with run, and asserts position, rotation,
 * alpha and flags at chosen moments.
 */
package com.mobile.bizo.fiszki.invaders;

import static com.mobile.bizo.fiszki.TestScreen.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.mobile.bizo.fiszki.TestScreen;

import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Invaders' pickups, laser and space background, driven by the engine's own ticks on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class InvadersEffectsTest {
	private final VertexBufferObjectManager vbom = new VertexBufferObjectManager();
	private Scene scene;

	@Before
	public void startEngine() {
		// A new TestScreen before each test, so every test attaches its entity to a scene of its
		// own.
		scene = new TestScreen().scene;
	}

	@Test
	public void weaponUpgradeFliesLeftSpinningCanBeCaughtAndHidesOffScreen() {
		WeaponUpgrade upgrade = new WeaponUpgrade(new TextureRegion(null, 0, 0, 40, 20), vbom, 0);
		scene.attachChild(upgrade);
		upgrade.launch(800, 200, 120); // (40 + 800) / 120 = 7 s, 630 degrees

		run(3000);
		assertTrue(upgrade.isFlying());
		assertTrue(upgrade.isVisible());
		// At 120 px/s, 3 s moves the pickup 360 px from 800 to 440; 3 of the 7 flight seconds is
		// 3/7 of 630, so 270 degrees.
		assertEquals(440, upgrade.getX(), 3);
		assertEquals(270, upgrade.getRotation(), 3);
		// turned upright, the 40x20 pickup spans x 450..470, y 190..230 around its centre
		assertTrue(upgrade.collidesWith(new Rectangle(465, 225, 50, 50, vbom)));
		assertFalse(upgrade.collidesWith(new Rectangle(420, 180, 25, 10, vbom)));

		// 7.1 s in all passes the 7 s flight, so the pickup has stopped at -40, its own width past
		// x 0, with the full 630 degrees turned.
		run(4100);
		assertFalse(upgrade.isFlying());
		assertFalse(upgrade.isVisible());
		assertEquals(-40, upgrade.getX(), 0);
		assertEquals(630, upgrade.getRotation(), 0.01f);
	}

	@Test
	public void laserBeamGrowsFromTheWeaponIsCutAtContactAndGrowsBack() {
		Laser laser = new Laser(new TextureRegion(null, 0, 0, 400, 10), TiledTextureRegion.create(null, 0, 0, 120, 30, 4, 1),
				TiledTextureRegion.create(null, 0, 0, 80, 20, 4, 1), vbom);
		scene.attachChild(laser);
		laser.fire(700, 100);
		assertTrue(laser.isActive());

		run(500);
		RectF beam = laser.getPosRectangle();
		// The beam's right end sits 10 px left of the fire x of 700; after 0.5 s its left end is
		// about 200 px further left.
		assertEquals(690, beam.right, 0);
		assertEquals(490, beam.left, 8);
		run(600);
		// 1.1 s at that rate would be 440 px, yet the left end rests at 290, so the beam stops at
		// 400 px long.
		assertEquals(290, laser.getPosRectangle().left, 0);

		laser.setContactMode(590, 105);
		run(1000);
		// A contact at x 590 holds the beam's left end at the contact point for as long as contact
		// mode lasts.
		assertEquals(590, laser.getPosRectangle().left, 0.01f);

		laser.setNormalMode();
		run(300);
		// as fast as it first grew: 120 px in 0.3 s
		assertEquals(470, laser.getPosRectangle().left, 8);
		run(500);
		// Another 0.5 s brings the beam back to its full 400 px.
		assertEquals(290, laser.getPosRectangle().left, 0);
		laser.hide();
		assertFalse(laser.isActive());
	}

	@Test
	public void theShipCleanedMidExplosionShowsItsEngineFlameAgain() {
		PlayerSpaceship ship = new PlayerSpaceship(100, 200, TiledTextureRegion.create(null, 0, 0, 60, 40, 1, 1),
				TiledTextureRegion.create(null, 0, 0, 40, 20, 2, 1), vbom, TiledTextureRegion.create(null, 0, 0, 2400, 100, 24, 1));
		scene.attachChild(ship);
		IEntity flame = ship.getChildByIndex(1); // after the layer beneath, before the explosion
		ship.onHit(1.2f, 3);
		run(1000);
		// One second into the hit, the engine flame has faded below half opacity.
		assertTrue(flame.getAlpha() < 0.5f);
		ship.clean();
		run(100);
		// Cleaning mid-explosion restores full alpha on both the ship and its flame within 0.1 s.
		assertEquals(1, ship.getAlpha(), 0);
		assertEquals(1, flame.getAlpha(), 0);
	}

	@Test
	public void spaceLaunchesAnObjectAfterFiveSecondsAndAgainOnceItLanded() {
		MovingSpaceObject comet = new MovingSpaceObject(100, 100, 50, 50, 300, 100, 1, 1, 90, new TextureRegion(null, 0, 0, 20, 20), vbom);
		FlowingSpace space = new FlowingSpace(0, 0, 10, new TextureRegion(null, 0, 0, 800, 480), vbom, new MovingSpaceObject[] {comet});
		scene.attachChild(space);
		space.startFlowing();

		run(4900);
		assertFalse(comet.isMoving());
		assertFalse(comet.isVisible());
		run(200);
		assertTrue(comet.isMoving());
		assertTrue(comet.isVisible());
		run(1100);
		assertFalse(comet.isMoving());
		assertFalse(comet.isVisible());
		assertEquals(400, comet.getX(), 0);
		assertEquals(150, comet.getY(), 0);

		boolean relaunched = false;
		// Polls every 0.1 s for up to 8.5 s, a little past the 8 s upper end of the re-arm delay,
		// and stops as soon as the comet moves again.
		for(int i = 0; i < 85 && !relaunched; i++) {
			run(100);
			relaunched = comet.isMoving();
		}
		assertTrue("the timer re-arms itself for 2..8 s", relaunched);

		space.stopFlowing();
		// Ten seconds is longer than any re-arm delay, so a comet that is still not moving shows
		// that stopFlowing cancelled the timer.
		run(10000);
		assertFalse(comet.isMoving());
	}
}
