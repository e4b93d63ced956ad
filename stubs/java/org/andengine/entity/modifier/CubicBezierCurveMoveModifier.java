// Stand-in for AndEngine's CubicBezierCurveMoveModifier: moves the entity along a cubic Bezier curve
// through control points 1..4, ending exactly on point 4.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.BaseDurationModifier;
import org.andengine.util.modifier.ease.EaseLinear;
import org.andengine.util.modifier.ease.IEaseFunction;

public class CubicBezierCurveMoveModifier extends BaseDurationModifier<IEntity> implements IEntityModifier {
	protected final float mX1, mY1, mX2, mY2, mX3, mY3, mX4, mY4;
	protected final IEaseFunction mEaseFunction;

	public CubicBezierCurveMoveModifier(final float pDuration, final float pX1, final float pY1, final float pX2, final float pY2, final float pX3, final float pY3, final float pX4, final float pY4) {
		this(pDuration, pX1, pY1, pX2, pY2, pX3, pY3, pX4, pY4, null, EaseLinear.getInstance());
	}

	public CubicBezierCurveMoveModifier(final float pDuration, final float pX1, final float pY1, final float pX2, final float pY2, final float pX3, final float pY3, final float pX4, final float pY4, final IEntityModifierListener pEntityModifierListener, final IEaseFunction pEaseFunction) {
		super(pDuration, pEntityModifierListener);
		this.mX1 = pX1; this.mY1 = pY1; this.mX2 = pX2; this.mY2 = pY2;
		this.mX3 = pX3; this.mY3 = pY3; this.mX4 = pX4; this.mY4 = pY4;
		this.mEaseFunction = pEaseFunction;
	}

	@Override
	protected void onManagedInitialize(final IEntity pEntity) {
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed, final IEntity pEntity) {
		// Once the duration has passed, t is forced to 1 here, whereas AndEngine's modifier takes
		// t from the ease function alone.
		final float t = this.getSecondsElapsed() >= this.mDuration ? 1 : this.mEaseFunction.getPercentage(this.getSecondsElapsed(), this.mDuration);
		final float u = 1 - t;
		final float a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
		pEntity.setPosition(a * this.mX1 + b * this.mX2 + c * this.mX3 + d * this.mX4, a * this.mY1 + b * this.mY2 + c * this.mY3 + d * this.mY4);
	}

	@Override
	public CubicBezierCurveMoveModifier deepCopy() {
		return this.withListenersOf(new CubicBezierCurveMoveModifier(this.mDuration, this.mX1, this.mY1, this.mX2, this.mY2, this.mX3, this.mY3, this.mX4, this.mY4, null, this.mEaseFunction));
	}
}
