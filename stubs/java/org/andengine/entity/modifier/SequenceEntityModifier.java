// Stand-in for AndEngine's SequenceEntityModifier: SequenceModifier for entities.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.SequenceModifier;

public class SequenceEntityModifier extends SequenceModifier<IEntity> implements IEntityModifier {
	public SequenceEntityModifier(final IEntityModifier... pEntityModifiers) {
		this(null, pEntityModifiers);
	}

	public SequenceEntityModifier(final IEntityModifierListener pEntityModifierListener, final IEntityModifier... pEntityModifiers) {
		super(pEntityModifierListener, pEntityModifiers);
	}

	@Override
	public SequenceEntityModifier deepCopy() {
		final IEntityModifier[] copies = new IEntityModifier[this.mModifiers.length];
		for(int i = 0; i < copies.length; i++) {
			copies[i] = ((IEntityModifier) this.mModifiers[i]).deepCopy();
		}
		return this.withListenersOf(new SequenceEntityModifier(copies));
	}
}
