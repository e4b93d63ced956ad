/*
 * Steps a plain Entity through CubicBezierCurveRotatedMoveModifier by hand, with no app. With
 * control points (0,0), (0,100), (100,100) and (100,0), the midpoint is x = 0.375·100 + 0.125·100
 * = 50 and y = 0.375·100 + 0.375·100 = 75. The entity faces down (90) at the start, level (0)
 * mid-curve and up (−90) at the end. Updates past the 2 s duration leave it at the end point.
 */
package com.mobile.bizo.fiszki.bugs;

import static org.junit.Assert.assertEquals;

import org.andengine.entity.Entity;
import org.junit.Test;

public class CubicBezierCurveRotatedMoveModifierTest {

	/** From (0,0) down and round through (50,75) back up to (100,0): the entity turns along its path. */
	@Test
	public void theEntityFollowsTheCurveFacingItsDirection() {
		Entity bug = new Entity();
		bug.registerEntityModifier(new CubicBezierCurveRotatedMoveModifier(2, 0, 0, 0, 100, 100, 100, 100, 0));
		bug.onUpdate(0.001f);
		assertEquals(90, bug.getRotation(), 0.5f);
		bug.onUpdate(0.999f);
		assertEquals(50, bug.getX(), 0.01f);
		assertEquals(75, bug.getY(), 0.01f);
		assertEquals(0, bug.getRotation(), 0.01f);
		bug.onUpdate(1.5f);
		assertEquals(100, bug.getX(), 0.01f);
		assertEquals(0, bug.getY(), 0.01f);
		assertEquals(-90, bug.getRotation(), 0.01f);
	}
}
