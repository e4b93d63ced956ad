/*
 * A projectile that flies horizontally to a target x at a set speed. It reports its position on
 * every update to an OnPositionUpdate listener and tells it when the flight ends. hide cancels the
 * flight and freezes the sprite until the next launch. The type, active flag and pool reference
 * are only stored here for callers to read.
 */
package com.mobile.bizo.fiszki.invaders;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.modifier.IModifier;

public class Weapon extends Sprite {
    enum WeaponType {
        PLAYER, ENEMY
    }
    
    interface OnPositionUpdate {
        void onCurrentPositionUpdate(Weapon weapon, float x, float y);
        void onFlyFinished(Weapon weapon);
    }
    
    private WeaponType type;
    private boolean active;

    private IEntityModifier flyModifier;
    
    private OnPositionUpdate positionListener;
    
    private WeaponsPool pool;
        
    public Weapon(ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, WeaponType type) {
        super(0, 0, pTextureRegion, pVertexBufferObjectManager);
        this.type = type;
    }

    public void setPositionListener(OnPositionUpdate positionListener) {
        this.positionListener = positionListener;
    }

    public WeaponType getType() {
        return type;
    }

    public void setType(WeaponType type) {
        this.type = type;
    }

    public WeaponsPool getPool() {
        return pool;
    }

    public void setPool(WeaponsPool pool) {
        this.pool = pool;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void launch(float startX, float startY, float targetX, float speed) {
        // Updates must be on for the flight modifier and the position reports to run; hide turns
        // them off.
        setIgnoreUpdate(false);
        setPosition(startX, startY);
        
        // Time is distance over speed: from 490 to -20 at 200 px/s it takes 2.55 s. A speed of 0
        // gives an infinite duration.
        float duration = Math.abs(startX - targetX) / speed;
        
        flyModifier = new MoveXModifier(duration, startX, targetX, new IEntityModifier.IEntityModifierListener() {
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
                // The sprite becomes visible at the flight's first update, not at launch.
                setVisible(true);
            }
            
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                flyModifier = null;
                if (positionListener != null) {
                    // The weapon is not hidden here; what happens after the flight is left to the
                    // listener.
                    positionListener.onFlyFinished(Weapon.this);
                }
            }
        });
        registerEntityModifier(flyModifier);
    }

    public void hide() {
        if (flyModifier != null) {
            unregisterEntityModifier(flyModifier);
            flyModifier = null;
        }
        setVisible(false);
        setIgnoreUpdate(true);
    }
    
    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        // The listener is called after super has applied the modifiers, so it sees this frame's
        // position.
        super.onManagedUpdate(pSecondsElapsed);
        if (positionListener != null) {
            positionListener.onCurrentPositionUpdate(this, getX(), getY());
        }
    }
}
