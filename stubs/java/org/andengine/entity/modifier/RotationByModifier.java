// Stand-in for AndEngine's RotationByModifier: turns the entity by a number of degrees over the duration.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.BaseSingleValueChangeModifier;

public class RotationByModifier extends BaseSingleValueChangeModifier<IEntity> implements IEntityModifier {
	private final float mRotation;

	public RotationByModifier(final float pDuration, final float pRotation) {
		super(pDuration, pRotation, null);
		this.mRotation = pRotation;
	}

	@Override
	protected void onChangeValue(final float pSecondsElapsed, final IEntity pEntity, final float pValue) {
		pEntity.setRotation(pEntity.getRotation() + pValue);
	}

	@Override
	public RotationByModifier deepCopy() {
		return this.withListenersOf(new RotationByModifier(this.mDuration, this.mRotation));
	}
}
