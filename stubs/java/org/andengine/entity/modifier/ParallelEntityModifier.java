// Stand-in for AndEngine's ParallelEntityModifier: ParallelModifier for entities.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.ParallelModifier;

public class ParallelEntityModifier extends ParallelModifier<IEntity> implements IEntityModifier {
	public ParallelEntityModifier(final IEntityModifier... pEntityModifiers) {
		this(null, pEntityModifiers);
	}

	public ParallelEntityModifier(final IEntityModifierListener pEntityModifierListener, final IEntityModifier... pEntityModifiers) {
		super(pEntityModifierListener, pEntityModifiers);
	}

	@Override
	public ParallelEntityModifier deepCopy() {
		final IEntityModifier[] copies = new IEntityModifier[this.mModifiers.length];
		for(int i = 0; i < copies.length; i++) {
			copies[i] = ((IEntityModifier) this.mModifiers[i]).deepCopy();
		}
		return this.withListenersOf(new ParallelEntityModifier(copies));
	}
}
