/*
 * A cubic Bezier move that also turns the entity to face its direction of travel. After the parent
 * sets the position, the curve's derivative is evaluated at the same eased fraction t, and atan2
 * of the derivative, converted to degrees, becomes the rotation.
 */
package com.mobile.bizo.fiszki.bugs;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.CubicBezierCurveMoveModifier;

/**
 * Moves the entity along a cubic Bezier curve from (x1, y1) to (x2, y2), with control points (cx1,
 * cy1) and (cx2, cy2), and turns it along the path: its rotation is the direction of the curve's
 * tangent, so a sprite drawn facing right faces where it goes.
 */
public class CubicBezierCurveRotatedMoveModifier extends CubicBezierCurveMoveModifier {

	public CubicBezierCurveRotatedMoveModifier(float duration, float x1, float y1, float cx1, float cy1, float cx2, float cy2, float x2, float y2) {
		super(duration, x1, y1, cx1, cy1, cx2, cy2, x2, y2);
	}

	@Override
	protected void onManagedUpdate(float secondsElapsed, IEntity entity) {
		super.onManagedUpdate(secondsElapsed, entity);
		// Once the duration has passed, t is fixed at 1, the curve's end; otherwise it is the
		// eased fraction the parent used.
		final float t = getSecondsElapsed() >= mDuration ? 1 : mEaseFunction.getPercentage(getSecondsElapsed(), mDuration);
		final float u = 1 - t;
		// Derivative of the cubic Bezier curve at t.
		final float dx = 3 * u * u * (mX2 - mX1) + 6 * u * t * (mX3 - mX2) + 3 * t * t * (mX4 - mX3);
		final float dy = 3 * u * u * (mY2 - mY1) + 6 * u * t * (mY3 - mY2) + 3 * t * t * (mY4 - mY3);
		// Where control points coincide with an end point the tangent vanishes: keep the last angle.
		if (dx != 0 || dy != 0) {
			entity.setRotation((float) Math.toDegrees(Math.atan2(dy, dx)));
		}
	}

}
