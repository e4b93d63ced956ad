// Stand-in for AndEngine's EaseLinear: constant speed.
package org.andengine.util.modifier.ease;

public class EaseLinear implements IEaseFunction {
	private static final EaseLinear INSTANCE = new EaseLinear();

	public static EaseLinear getInstance() {
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		// A zero or negative duration gives 1 here; AndEngine divides with no guard.
		return pDuration <= 0 ? 1 : pSecondsElapsed / pDuration;
	}
}
