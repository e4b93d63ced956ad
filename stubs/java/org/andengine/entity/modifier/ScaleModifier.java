// Stand-in for AndEngine's ScaleModifier: eases scale x (A) and scale y (B).
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.BaseDoubleValueSpanModifier;
import org.andengine.util.modifier.ease.IEaseFunction;

public class ScaleModifier extends BaseDoubleValueSpanModifier<IEntity> implements IEntityModifier {
	public ScaleModifier(final float pDuration, final float pFromA, final float pToA, final float pFromB, final float pToB) {
		this(pDuration, pFromA, pToA, pFromB, pToB, null, null);
	}

	public ScaleModifier(final float pDuration, final float pFromA, final float pToA, final float pFromB, final float pToB, final IEntityModifierListener pEntityModifierListener) {
		this(pDuration, pFromA, pToA, pFromB, pToB, pEntityModifierListener, null);
	}

	public ScaleModifier(final float pDuration, final float pFromA, final float pToA, final float pFromB, final float pToB, final IEntityModifierListener pEntityModifierListener, final IEaseFunction pEaseFunction) {
		super(pDuration, pFromA, pToA, pFromB, pToB, pEntityModifierListener, pEaseFunction);
	}

	@Override
	protected void onSetInitialValues(final IEntity pEntity, final float pValueA, final float pValueB) {
		pEntity.setScale(pValueA, pValueB);
	}

	@Override
	protected void onSetValues(final IEntity pEntity, final float pPercentageDone, final float pValueA, final float pValueB) {
		pEntity.setScale(pValueA, pValueB);
	}

	@Override
	public ScaleModifier deepCopy() {
		return this.withListenersOf(new ScaleModifier(this.mDuration, this.getFromValue(), this.getToValue(), this.getFromValueB(), this.getToValueB(), null, this.getEaseFunction()));
	}
}
