/*
 * A pickup that drifts left from a start point until it has fully left the screen at x = -width,
 * spinning 90 degrees a second, and then hides. It reports its position to a listener on each
 * update. isFlying, set by launch and cleared by hide, is saved together with the position by
 * getSave.
 */
package com.mobile.bizo.fiszki.invaders;

import java.io.Serializable;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.RotationByModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.modifier.IModifier;

public class WeaponUpgrade extends Sprite {
    
    interface OnPositionUpdate {
        void onCurrentPositionUpdate(float x, float y);
    }
    
    private int weaponPoolNumber;
    private OnPositionUpdate positionListener;
    private IEntityModifier flyModifier;
    private boolean isFlying;
    
    public boolean isFlying() {
		return isFlying;
	}
    
	public WeaponUpgrade(ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, int weaponPoolNumber) {
        super(0, 0, pTextureRegion, pVertexBufferObjectManager);
        this.weaponPoolNumber = weaponPoolNumber;
        // Starts hidden and not updating. flyModifier is still null here, so hide only sets the
        // flags.
        hide();
    }
    
    public int getWeaponPoolNumber() {
		return weaponPoolNumber;
	}

	public void setPositionListener(OnPositionUpdate positionListener) {
        this.positionListener = positionListener;
    }

    public void launch(float startX, float startY, float speed) {
    	isFlying = true;
    	setIgnoreUpdate(false);
    	setPosition(startX, startY);
    	// The duration is the distance to -width over the speed: a start of 800, width 64 and
    	// speed 100 give 8.64 s and about 778 degrees of spin.
    	float duration = (getWidth() + startX) / speed;

        flyModifier = new ParallelEntityModifier(new IEntityModifier.IEntityModifierListener() {
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
                setVisible(true);
            }
            
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
            	// The flight ends through hide, so isFlying turns false and updates stop.
            	flyModifier = null;
            	hide();
            }
        }, new RotationByModifier(duration, 90*duration), new MoveXModifier(duration, startX, -getWidth()));
        
        registerEntityModifier(flyModifier);
    }

    public void hide() {
        if (flyModifier != null) {
            unregisterEntityModifier(flyModifier);
            flyModifier = null;
        }
        setVisible(false);
        setIgnoreUpdate(true);
        isFlying = false;
    }
    
    public WeaponUpgradeSave getSave(){
    	// Captures the flight flag and position only; weaponPoolNumber is not part of the
    	// snapshot.
    	return new WeaponUpgradeSave(isFlying, getX(), getY());
    }
    
    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        super.onManagedUpdate(pSecondsElapsed);
        if (positionListener != null) {
            positionListener.onCurrentPositionUpdate(getX(), getY());
        }
    }
    
    /**
     * Serializable, immutable holder of an upgrade's flight flag and position.
     */
    static class WeaponUpgradeSave implements Serializable{
    	final boolean isFlying;
    	final float x;
    	final float y;
    	
    	public WeaponUpgradeSave(boolean isFlying, float x, float y){
    		this.isFlying = isFlying;
    		this.x = x;
    		this.y = y;
    	}
    }
}
