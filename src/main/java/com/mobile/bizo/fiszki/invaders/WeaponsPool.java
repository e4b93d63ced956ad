/*
 * Supplies missiles of one WeaponType. Each new missile is given this pool, the shared position
 * listener and a place under the given parent. The pool's obtain and recycle hooks switch only the
 * active flag and visibility, so each missile is created and attached once and then reused.
 */
package com.mobile.bizo.fiszki.invaders;

import com.mobile.bizo.fiszki.AllRecyclableGenericPool;

import org.andengine.entity.IEntity;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Pool of one kind of missile. Each missile is attached to the parent once; a pooled missile is
 * hidden and inactive, an obtained one is active until it is recycled.
 */
public class WeaponsPool extends AllRecyclableGenericPool<Weapon> {
	private ITextureRegion region;
	private VertexBufferObjectManager vbom;
	private IEntity parent;
	private Weapon.WeaponType type;
	private Weapon.OnPositionUpdate positionListener;

	public WeaponsPool(ITextureRegion region, VertexBufferObjectManager vbom, IEntity parent, Weapon.WeaponType type,
			Weapon.OnPositionUpdate positionListener) {
		this.region = region;
		this.vbom = vbom;
		this.parent = parent;
		this.type = type;
		this.positionListener = positionListener;
	}

	@Override
	protected Weapon onAllocatePoolItem() {
		Weapon weapon = new Weapon(region, vbom, type);
		// The missile gets a reference to this pool, and every missile from this pool shares the
		// one positionListener.
		weapon.setPool(this);
		weapon.setPositionListener(positionListener);
		// Hidden and attached at allocation time, so the missile stays in the scene graph for its
		// whole life and obtaining never attaches it again.
		weapon.hide();
		parent.attachChild(weapon);
		return weapon;
	}

	@Override
	protected void onHandleObtainItem(Weapon weapon) {
		// Obtaining only sets the active flag; showing and placing the missile is not done here.
		weapon.setActive(true);
	}

	@Override
	protected void onHandleRecycleItem(Weapon weapon) {
		// Recycling hides and deactivates the missile but leaves it attached to parent.
		weapon.hide();
		weapon.setActive(false);
	}
}
