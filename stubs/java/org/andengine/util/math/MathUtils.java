// Stand-in for AndEngine's MathUtils.
package org.andengine.util.math;

public final class MathUtils {
	public static float bringToBounds(final float pMinValue, final float pMaxValue, final float pValue) {
		return Math.max(pMinValue, Math.min(pMaxValue, pValue));
	}
}
