// Stand-in for AndEngine's ParallelModifier: runs its modifiers together; finishes when all have.
package org.andengine.util.modifier;

public class ParallelModifier<T> extends BaseModifier<T> {
	protected final IModifier<T>[] mModifiers;

	public ParallelModifier(final IModifierListener<T> pModifierListener, final IModifier<T>[] pModifiers) {
		super(pModifierListener);
		this.mModifiers = pModifiers;
	}

	@Override
	public float getDuration() {
		float duration = 0;
		for(final IModifier<T> modifier : this.mModifiers) {
			duration = Math.max(duration, modifier.getDuration());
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
		float used = 0;
		boolean allFinished = true;
		for(final IModifier<T> modifier : this.mModifiers) {
			if(!modifier.isFinished()) {
				used = Math.max(used, modifier.onUpdate(pSecondsElapsed, pItem));
			}
			allFinished &= modifier.isFinished();
		}
		if(allFinished) {
			this.onModifierFinished(pItem);
		}
		return used;
	}

	@Override
	public void reset() {
		super.reset();
		for(final IModifier<T> modifier : this.mModifiers) {
			modifier.reset();
		}
	}

	@Override
	public ParallelModifier<T> deepCopy() {
		// Always throws here, whereas AndEngine's ParallelModifier returns a copy made from deep
		// copies of its modifiers.
		throw new UnsupportedOperationException();
	}
}
