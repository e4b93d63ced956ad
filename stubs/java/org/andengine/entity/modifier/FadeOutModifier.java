// Stand-in for AndEngine's FadeOutModifier: alpha 1 -> 0.
package org.andengine.entity.modifier;

public class FadeOutModifier extends AlphaModifier {
	public FadeOutModifier(final float pDuration) {
		super(pDuration, 1, 0);
	}

	@Override
	public FadeOutModifier deepCopy() {
		return this.withListenersOf(new FadeOutModifier(this.mDuration));
	}
}
