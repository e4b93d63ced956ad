/*
 * The player's ship moves up and down between InvadersActivity.LINES_TOP and LINES_BOTTOM at
 * SPEED_Y pixels per second. It has an animated engine flame and an empty layer drawn behind the
 * hull. When hit, Spaceship's explosion plays while the flame's alpha follows the hull's fade, and
 * then the ship reappears and blinks; clean undoes all of that. A single MoveYModifier is reset
 * and re-registered for every move, so each move first unregisters it.
 */
package com.mobile.bizo.fiszki.invaders;

import android.graphics.RectF;

import java.util.Arrays;

import org.andengine.entity.Entity;
import org.andengine.entity.modifier.FadeInModifier;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class PlayerSpaceship extends Spaceship {
    public static final float SPEED_Y = 160f;

    protected MOVE_STATE moveState;

    protected MoveYModifier moveModifier;

    protected static enum MOVE_STATE {
        UP, DOWN, STOP;
    }

    private RectF posRectangle = new RectF();
    private AnimatedSprite spaceshipEngine;
    private IEntityModifier fadingEntityModifier;
    private boolean godModeEnabled;
    private Entity underlyingLayer;

    public PlayerSpaceship(float pX, float pY, ITiledTextureRegion spaceShipTextureRegion, ITiledTextureRegion spaceshipEngineTextureRegion,
            VertexBufferObjectManager pVertexBufferObjectManager, TiledTextureRegion explosionAnimationRegion) {
        super(pX, pY, spaceShipTextureRegion, pVertexBufferObjectManager, explosionAnimationRegion);

        // The flame sits 8 px left of the hull, centred vertically, and animates at 100 ms a frame
        // for the ship's whole life.
        spaceshipEngine = new AnimatedSprite(-8, (getHeight() - spaceshipEngineTextureRegion.getHeight()) / 2,
                spaceshipEngineTextureRegion, pVertexBufferObjectManager);
        spaceshipEngine.setZIndex(-1);
        spaceshipEngine.animate(100);
        attachChild(spaceshipEngine);

        underlyingLayer = new Entity();
        underlyingLayer.setZIndex(-2);
        attachChild(underlyingLayer);

        // Sorting applies the negative z-indices, so the flame (-1) and the layer (-2) are drawn
        // behind the hull.
        sortChildren();

        // These durations and positions are placeholders. moveUp and moveDown reset them before
        // each registration.
        moveModifier = new MoveYModifier(1, 1, 1);
        moveState = MOVE_STATE.STOP;
    }

    public Entity getUnderlyingLayer() {
        return underlyingLayer;
    }

    public void moveUp() {
        if (moveState != MOVE_STATE.UP) {
            if (getY() > InvadersActivity.LINES_TOP) {
                stopMoving();
                // The duration is the distance left over the speed: going from y 300 to a top of
                // 100 takes 200 / 160 = 1.25 s. Nothing happens when the ship is already at or
                // above the top.
                moveModifier.reset((getY() - InvadersActivity.LINES_TOP) / SPEED_Y, getY(), InvadersActivity.LINES_TOP);
                registerEntityModifier(moveModifier);
            }
        }
    }

    public void moveDown() {
        if (moveState != MOVE_STATE.DOWN) {
            if (getY() + getHeightScaled() < InvadersActivity.LINES_BOTTOM) {
                stopMoving();
                // The target keeps the ship's scaled bottom edge on LINES_BOTTOM, so the distance
                // is measured from that edge.
                moveModifier.reset((InvadersActivity.LINES_BOTTOM - getY() - getHeightScaled()) / SPEED_Y, getY(), InvadersActivity.LINES_BOTTOM
                        - getHeightScaled());
                registerEntityModifier(moveModifier);
            }
        }
    }

    public void stopMoving() {
        unregisterEntityModifier(moveModifier);
    }

    public void setGodMode(boolean godModeEnabled) {
        this.godModeEnabled = godModeEnabled;
    }

    public boolean isGodModeEnabled() {
        return godModeEnabled;
    }

    public void onHit(float duration, int loopCount) {
        // Each blink is a 0.5 s fade out followed by a 0.5 s fade in, repeated loopCount times. It
        // starts only after the explosion ends.
        fadingEntityModifier = new LoopEntityModifier(new SequenceEntityModifier(new FadeOutModifier(0.5f), new FadeInModifier(0.5f)), loopCount);

        long[] frameDurations = new long[24];
        // Spreads duration evenly over the 24 explosion frames: 1.2 s gives 50 ms each. The cast
        // drops any fraction of a millisecond.
        Arrays.fill(frameDurations, (long) (duration * 1000 / frameDurations.length));
        startHitAnimation(frameDurations, new AnimatedSprite.IAnimationListener() {
            public void onAnimationStarted(AnimatedSprite animatedSprite, int initialLoopCount) {
            }

            public void onAnimationLoopFinished(AnimatedSprite animatedSprite, int remainingLoopCount, int initialLoopCount) {
            }

            public void onAnimationFrameChanged(AnimatedSprite animatedSprite, int oldFrameIndex, int newFrameIndex) {
                // Spaceship's handler sets the hull's alpha on each frame, and the flame copies it
                // so both fade together.
                spaceshipEngine.setAlpha(getAlpha());
            }

            public void onAnimationFinished(AnimatedSprite animatedSprite) {
                // Spaceship's handler has just hidden the ship, so it is shown again to make the
                // blink visible.
                setVisible(true);
                registerModifier(fadingEntityModifier);
            }
        });
    }

    private void registerModifier(IEntityModifier modifier) {
        registerEntityModifier(modifier);
        // The hull and the flame each need their own modifier instance, so the flame gets a deep
        // copy.
        spaceshipEngine.registerEntityModifier(modifier.deepCopy());
    }

    public void clean() {
        hideHitAnimation();
        unregisterEntityModifier(fadingEntityModifier);
        // The engine runs a deep copy of the blink, so all its modifiers go.
        spaceshipEngine.clearEntityModifiers();
        // Restores full alpha and visibility in case the explosion or the blink was stopped
        // midway.
        setAlpha(1);
        spaceshipEngine.setAlpha(1);
        setVisible(true);
    }

    public RectF getPosRectangle() {
        // Reuses one RectF. Its size is unscaled, unlike moveDown, which uses the scaled height.
        posRectangle.left = getX();
        posRectangle.right = posRectangle.left + getWidth();
        posRectangle.top = getY();
        posRectangle.bottom = posRectangle.top + getHeight();
        return posRectangle;
    }
    
    @Override
    public void resetPosition() {
        // Stops any move first, so the modifier does not pull the ship away from its start
        // position.
        stopMoving();
        super.resetPosition();
    }
}
