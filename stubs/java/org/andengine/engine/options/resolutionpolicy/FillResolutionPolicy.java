// Stand-in for AndEngine's FillResolutionPolicy: the surface fills its parent.
package org.andengine.engine.options.resolutionpolicy;

/**
 * Empty here; AndEngine's FillResolutionPolicy sizes the surface to fill its parent in onMeasure.
 */
public class FillResolutionPolicy implements IResolutionPolicy {
}
