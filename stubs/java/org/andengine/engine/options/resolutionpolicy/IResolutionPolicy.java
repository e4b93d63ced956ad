// Stand-in for AndEngine's IResolutionPolicy: how the surface is sized (nothing is laid out here).
package org.andengine.engine.options.resolutionpolicy;

/**
 * Declares nothing here; AndEngine's IResolutionPolicy declares onMeasure for the surface view.
 */
public interface IResolutionPolicy {
}
