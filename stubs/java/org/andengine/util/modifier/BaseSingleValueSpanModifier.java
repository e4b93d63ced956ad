// Stand-in for AndEngine's BaseSingleValueSpanModifier: eases one value from -> to; the end value is set exactly.
package org.andengine.util.modifier;

import org.andengine.util.modifier.ease.EaseLinear;
import org.andengine.util.modifier.ease.IEaseFunction;

public abstract class BaseSingleValueSpanModifier<T> extends BaseDurationModifier<T> {
	private float mFromValue;
	private float mToValue;
	private final IEaseFunction mEaseFunction;

	public BaseSingleValueSpanModifier(final float pDuration, final float pFromValue, final float pToValue, final IModifierListener<T> pModifierListener, final IEaseFunction pEaseFunction) {
		super(pDuration, pModifierListener);
		this.mFromValue = pFromValue;
		this.mToValue = pToValue;
		// A null ease function falls back to linear in this stub; the engine keeps the argument as
		// given, so its updates would then fail on null.
		this.mEaseFunction = pEaseFunction == null ? EaseLinear.getInstance() : pEaseFunction;
	}

	protected float getFromValue() {
		return this.mFromValue;
	}

	protected float getToValue() {
		return this.mToValue;
	}

	protected IEaseFunction getEaseFunction() {
		return this.mEaseFunction;
	}

	@Override
	protected void onManagedInitialize(final T pItem) {
		this.onSetInitialValue(pItem, this.mFromValue);
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed, final T pItem) {
		final float percentage = this.getSecondsElapsed() >= this.mDuration ? 1 : this.mEaseFunction.getPercentage(this.getSecondsElapsed(), this.mDuration);
		this.onSetValue(pItem, percentage, percentage == 1 ? this.mToValue : this.mFromValue + percentage * (this.mToValue - this.mFromValue));
	}

	public void reset(final float pDuration, final float pFromValue, final float pToValue) {
		this.reset();
		this.mDuration = pDuration;
		this.mFromValue = pFromValue;
		this.mToValue = pToValue;
	}

	protected abstract void onSetInitialValue(T pItem, float pValue);

	protected abstract void onSetValue(T pItem, float pPercentageDone, float pValue);
}
