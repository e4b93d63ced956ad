/*
 * A decorative sprite that, on each move, appears at a random point in the box from (minX, minY)
 * to (maxX, maxY). It then travels by (distanceX, distanceY) over a random duration while
 * spinning, and hides when the trip ends. isMoving is set by move and cleared by the trip's end or
 * by clean.
 */
package com.mobile.bizo.fiszki.invaders;

import java.util.Random;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.modifier.IModifier;

public class MovingSpaceObject extends Sprite {
    private boolean isMoving;
    private float minX, maxX, minY, maxY, distanceX, distanceY;
    private float minDuration, maxDuration;
    /**
     * Degrees added per second of travel, so the total turn grows with the random duration.
     */
    private float rotationPerSecond;

    private Random random;

    public MovingSpaceObject(float minX, float maxX, float minY, float maxY, float distanceX, float distanceY, float minDuration, float maxDuration,
            float rotationPerSecond, ITextureRegion pTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
        super(minX, minY, pTextureRegion, pVertexBufferObjectManager);

        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        this.distanceX = distanceX;
        this.distanceY = distanceY;

        this.minDuration = minDuration;
        this.maxDuration = maxDuration;

        this.rotationPerSecond = rotationPerSecond;

        random = new Random();

        // Spins about its centre; the sprite starts hidden at (minX, minY).
        setRotationCenter(getWidth() / 2, getHeight() / 2);

        setVisible(false);
    }

    public void move() {
        float startX = minX + random.nextFloat() * (maxX - minX);
        float startY = minY + random.nextFloat() * (maxY - minY);
        // With minDuration 4, maxDuration 10 and a draw of 0.5, the trip lasts 7 s. A
        // rotationPerSecond of 30 then turns it 210 degrees from its current angle, so rotation
        // builds up across trips.
        float duration = minDuration + random.nextFloat() * (maxDuration - minDuration);

        setPosition(startX, startY);
        setVisible(true);
        isMoving = true;
        registerEntityModifier(new ParallelEntityModifier(new MoveModifier(duration, startX, startX + distanceX, startY, startY + distanceY,
                new IEntityModifier.IEntityModifierListener() {
                    public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
                    }

                    // Only the move carries a listener. The rotation has the same duration, so
                    // both end together.
                    public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                        isMoving = false;
                        setVisible(false);
                    }
                }), new RotationModifier(duration, getRotation(), getRotation() + rotationPerSecond * duration)));
    }

    public void clean() {
        // Clearing the modifiers also drops the move's listener, so the flags are reset here
        // instead.
        clearEntityModifiers();
        isMoving = false;
        setVisible(false);
    }

    public boolean isMoving() {
        return isMoving;
    }
}
