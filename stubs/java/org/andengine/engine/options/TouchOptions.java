// Stand-in for AndEngine's TouchOptions (the stand-in's touch controller always tracks every pointer).
package org.andengine.engine.options;

public class TouchOptions {
	/**
	 * Ignored here; AndEngine's TouchOptions stores the flag.
	 */
	public TouchOptions setNeedsMultiTouch(final boolean pNeedsMultiTouch) {
		return this;
	}
}
