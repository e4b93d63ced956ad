// Stand-in for AndEngine's SequenceModifier: runs its modifiers one after another.
package org.andengine.util.modifier;

public class SequenceModifier<T> extends BaseModifier<T> {
	protected final IModifier<T>[] mModifiers;
	private int mCurrentIndex;

	public SequenceModifier(final IModifierListener<T> pModifierListener, final IModifier<T>[] pModifiers) {
		super(pModifierListener);
		this.mModifiers = pModifiers;
	}

	@Override
	public float getDuration() {
		float duration = 0;
		for(final IModifier<T> modifier : this.mModifiers) {
			duration += modifier.getDuration();
		}
		return duration;
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final T pItem) {
		if(this.mFinished) {
			return 0;
		}
		if(!this.mStarted) {
			this.onModifierStarted(pItem);
		}
		float remaining = pSecondsElapsed;
		while(this.mCurrentIndex < this.mModifiers.length) {
			final IModifier<T> current = this.mModifiers[this.mCurrentIndex];
			remaining -= current.onUpdate(remaining, pItem);
			if(!current.isFinished()) {
				break;
			}
			this.mCurrentIndex++;
			if(this.mCurrentIndex == this.mModifiers.length) {
				this.onModifierFinished(pItem);
			} else if(remaining <= 0) {
				break;
			}
		}
		return pSecondsElapsed - remaining;
	}

	@Override
	public void reset() {
		super.reset();
		this.mCurrentIndex = 0;
		for(final IModifier<T> modifier : this.mModifiers) {
			modifier.reset();
		}
	}

	@Override
	public SequenceModifier<T> deepCopy() {
		// Always throws here, whereas AndEngine's SequenceModifier returns a copy made from deep
		// copies of its modifiers.
		throw new UnsupportedOperationException();
	}
}
