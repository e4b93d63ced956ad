// Stand-in for AndEngine's AudioOptions.
package org.andengine.engine.options;

/**
 * Both flags are ignored here; AndEngine's AudioOptions stores them.
 */
public class AudioOptions {
	public AudioOptions setNeedsMusic(final boolean pNeedsMusic) {
		return this;
	}

	public AudioOptions setNeedsSound(final boolean pNeedsSound) {
		return this;
	}
}
