// Stand-in for AndEngine's RenderOptions (nothing is rendered).
package org.andengine.engine.options;

public class RenderOptions {
	/**
	 * Ignored here; AndEngine's RenderOptions stores the flag.
	 */
	public void setDithering(final boolean pDithering) {
	}
}
