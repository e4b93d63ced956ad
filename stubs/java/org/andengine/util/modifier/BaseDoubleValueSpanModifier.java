// Stand-in for AndEngine's BaseDoubleValueSpanModifier: eases two values together; end values are set exactly.
package org.andengine.util.modifier;

import org.andengine.util.modifier.ease.IEaseFunction;

public abstract class BaseDoubleValueSpanModifier<T> extends BaseSingleValueSpanModifier<T> {
	private float mFromValueB;
	private float mToValueB;

	public BaseDoubleValueSpanModifier(final float pDuration, final float pFromValueA, final float pToValueA, final float pFromValueB, final float pToValueB, final IModifierListener<T> pModifierListener, final IEaseFunction pEaseFunction) {
		super(pDuration, pFromValueA, pToValueA, pModifierListener, pEaseFunction);
		this.mFromValueB = pFromValueB;
		this.mToValueB = pToValueB;
	}

	protected float getFromValueB() {
		return this.mFromValueB;
	}

	protected float getToValueB() {
		return this.mToValueB;
	}

	@Override
	protected void onSetInitialValue(final T pItem, final float pValueA) {
		this.onSetInitialValues(pItem, pValueA, this.mFromValueB);
	}

	@Override
	protected void onSetValue(final T pItem, final float pPercentageDone, final float pValueA) {
		this.onSetValues(pItem, pPercentageDone, pValueA, pPercentageDone == 1 ? this.mToValueB : this.mFromValueB + pPercentageDone * (this.mToValueB - this.mFromValueB));
	}

	public void reset(final float pDuration, final float pFromValueA, final float pToValueA, final float pFromValueB, final float pToValueB) {
		this.reset(pDuration, pFromValueA, pToValueA);
		this.mFromValueB = pFromValueB;
		this.mToValueB = pToValueB;
	}

	protected abstract void onSetInitialValues(T pItem, float pValueA, float pValueB);

	protected abstract void onSetValues(T pItem, float pPercentageDone, float pValueA, float pValueB);
}
