// Stand-in for AndEngine's IModifier: a change applied to an item over update time.
package org.andengine.util.modifier;

public interface IModifier<T> {
	public void reset();
	public boolean isFinished();
	public boolean isAutoUnregisterWhenFinished();
	public void setAutoUnregisterWhenFinished(boolean pAutoUnregisterWhenFinished);
	public IModifier<T> deepCopy();
	public float getDuration();
	/** @return the seconds of pSecondsElapsed this modifier used up. */
	public float onUpdate(float pSecondsElapsed, T pItem);
	public void addModifierListener(IModifierListener<T> pModifierListener);
	public boolean removeModifierListener(IModifierListener<T> pModifierListener);

	public static interface IModifierListener<T> {
		public void onModifierStarted(IModifier<T> pModifier, T pItem);
		public void onModifierFinished(IModifier<T> pModifier, T pItem);
	}
}
