// Stand-in for AndEngine's BaseSingleValueChangeModifier: adds pValueChange in total, spread over the duration.
package org.andengine.util.modifier;

public abstract class BaseSingleValueChangeModifier<T> extends BaseDurationModifier<T> {
	private final float mValueChange;
	private float mValueChanged;

	public BaseSingleValueChangeModifier(final float pDuration, final float pValueChange, final IModifierListener<T> pModifierListener) {
		super(pDuration, pModifierListener);
		this.mValueChange = pValueChange;
	}

	@Override
	protected void onManagedInitialize(final T pItem) {
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed, final T pItem) {
		// On the last step this adds whatever part of mValueChange is still missing, so the total
		// comes out exact; AndEngine adds a per-second rate times the step, with no such
		// correction.
		final float change = this.getSecondsElapsed() >= this.mDuration ? this.mValueChange - this.mValueChanged : this.mValueChange * pSecondsElapsed / this.mDuration;
		this.mValueChanged += change;
		this.onChangeValue(pSecondsElapsed, pItem, change);
	}

	@Override
	public void reset() {
		super.reset();
		this.mValueChanged = 0;
	}

	protected abstract void onChangeValue(float pSecondsElapsed, T pItem, float pValue);
}
