// Stand-in for AndEngine's AlphaModifier: eases the entity's alpha.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.BaseSingleValueSpanModifier;

public class AlphaModifier extends BaseSingleValueSpanModifier<IEntity> implements IEntityModifier {
	public AlphaModifier(final float pDuration, final float pFromAlpha, final float pToAlpha) {
		// Passes no ease function, whereas AndEngine's constructor passes EaseLinear.
		super(pDuration, pFromAlpha, pToAlpha, null, null);
	}

	@Override
	protected void onSetInitialValue(final IEntity pEntity, final float pAlpha) {
		pEntity.setAlpha(pAlpha);
	}

	@Override
	protected void onSetValue(final IEntity pEntity, final float pPercentageDone, final float pAlpha) {
		pEntity.setAlpha(pAlpha);
	}

	@Override
	public AlphaModifier deepCopy() {
		return this.withListenersOf(new AlphaModifier(this.mDuration, this.getFromValue(), this.getToValue()));
	}
}
