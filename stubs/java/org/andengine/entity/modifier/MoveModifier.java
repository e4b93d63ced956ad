// Stand-in for AndEngine's MoveModifier: eases x (A) from-to and y (B) from-to.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.BaseDoubleValueSpanModifier;
import org.andengine.util.modifier.ease.IEaseFunction;

public class MoveModifier extends BaseDoubleValueSpanModifier<IEntity> implements IEntityModifier {
	public MoveModifier(final float pDuration, final float pFromA, final float pToA, final float pFromB, final float pToB) {
		this(pDuration, pFromA, pToA, pFromB, pToB, null, null);
	}

	public MoveModifier(final float pDuration, final float pFromA, final float pToA, final float pFromB, final float pToB, final IEntityModifierListener pEntityModifierListener) {
		this(pDuration, pFromA, pToA, pFromB, pToB, pEntityModifierListener, null);
	}

	public MoveModifier(final float pDuration, final float pFromA, final float pToA, final float pFromB, final float pToB, final IEntityModifierListener pEntityModifierListener, final IEaseFunction pEaseFunction) {
		super(pDuration, pFromA, pToA, pFromB, pToB, pEntityModifierListener, pEaseFunction);
	}

	@Override
	protected void onSetInitialValues(final IEntity pEntity, final float pValueA, final float pValueB) {
		pEntity.setPosition(pValueA, pValueB);
	}

	@Override
	protected void onSetValues(final IEntity pEntity, final float pPercentageDone, final float pValueA, final float pValueB) {
		pEntity.setPosition(pValueA, pValueB);
	}

	@Override
	public MoveModifier deepCopy() {
		return this.withListenersOf(new MoveModifier(this.mDuration, this.getFromValue(), this.getToValue(), this.getFromValueB(), this.getToValueB(), null, this.getEaseFunction()));
	}
}
