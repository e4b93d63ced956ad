// Stand-in for AndEngine's LoopEntityModifier: LoopModifier for entities.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.LoopModifier;

public class LoopEntityModifier extends LoopModifier<IEntity> implements IEntityModifier {
	public LoopEntityModifier(final IEntityModifier pEntityModifier) {
		this(pEntityModifier, LOOP_CONTINUOUS);
	}

	public LoopEntityModifier(final IEntityModifier pEntityModifier, final int pLoopCount) {
		super(pEntityModifier, pLoopCount, null);
	}

	@Override
	public LoopEntityModifier deepCopy() {
		return this.withListenersOf(new LoopEntityModifier(((IEntityModifier) this.mModifier).deepCopy(), this.mLoopCount));
	}
}
