// Stand-in for AndEngine's IEaseFunction: maps elapsed time to the fraction of a change done (0..1).
package org.andengine.util.modifier.ease;

public interface IEaseFunction {
	public float getPercentage(float pSecondsElapsed, float pDuration);
}
