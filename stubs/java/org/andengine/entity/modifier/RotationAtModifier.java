// Stand-in for AndEngine's RotationAtModifier: a RotationModifier that first sets the rotation centre.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.ease.IEaseFunction;

public class RotationAtModifier extends RotationModifier {
	private final float mRotationCenterX;
	private final float mRotationCenterY;

	public RotationAtModifier(final float pDuration, final float pFromRotation, final float pToRotation, final float pRotationCenterX, final float pRotationCenterY, final IEntityModifierListener pEntityModifierListener, final IEaseFunction pEaseFunction) {
		super(pDuration, pFromRotation, pToRotation, pEntityModifierListener, pEaseFunction);
		this.mRotationCenterX = pRotationCenterX;
		this.mRotationCenterY = pRotationCenterY;
	}

	@Override
	protected void onManagedInitialize(final IEntity pEntity) {
		pEntity.setRotationCenter(this.mRotationCenterX, this.mRotationCenterY);
		super.onManagedInitialize(pEntity);
	}

	@Override
	public RotationAtModifier deepCopy() {
		return this.withListenersOf(new RotationAtModifier(this.mDuration, this.getFromValue(), this.getToValue(), this.mRotationCenterX, this.mRotationCenterY, null, this.getEaseFunction()));
	}
}
