// Stand-in for AndEngine's EaseCubicOut: fast start, slowing down (1 + (t - 1)^3).
package org.andengine.util.modifier.ease;

public class EaseCubicOut implements IEaseFunction {
	private static final EaseCubicOut INSTANCE = new EaseCubicOut();

	public static EaseCubicOut getInstance() {
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		// A zero or negative duration gives 1 here; AndEngine divides by the duration with no
		// guard.
		final float t = (pDuration <= 0 ? 1 : pSecondsElapsed / pDuration) - 1;
		return 1 + t * t * t;
	}
}
