// Stand-in for AndEngine's LoopModifier: repeats a modifier pLoopCount times, or forever (LOOP_CONTINUOUS).
package org.andengine.util.modifier;

public class LoopModifier<T> extends BaseModifier<T> {
	public static final int LOOP_CONTINUOUS = -1;

	protected final IModifier<T> mModifier;
	protected final int mLoopCount;
	private int mLoop;

	public LoopModifier(final IModifier<T> pModifier, final int pLoopCount, final IModifierListener<T> pModifierListener) {
		super(pModifierListener);
		this.mModifier = pModifier;
		this.mLoopCount = pLoopCount;
	}

	@Override
	public float getDuration() {
		return this.mLoopCount == LOOP_CONTINUOUS ? -1 : this.mModifier.getDuration() * this.mLoopCount;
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
		do {
			final float used = this.mModifier.onUpdate(remaining, pItem);
			remaining -= used;
			if(!this.mModifier.isFinished()) {
				break;
			}
			this.mLoop++;
			if(this.mLoopCount != LOOP_CONTINUOUS && this.mLoop >= this.mLoopCount) {
				this.onModifierFinished(pItem);
				break;
			}
			this.mModifier.reset();
			if(used == 0) {
				break;
			}
		} while(remaining > 0);
		return pSecondsElapsed - remaining;
	}

	@Override
	public void reset() {
		super.reset();
		this.mLoop = 0;
		this.mModifier.reset();
	}

	@Override
	public LoopModifier<T> deepCopy() {
		return this.withListenersOf(new LoopModifier<T>(this.mModifier.deepCopy(), this.mLoopCount, null));
	}
}
