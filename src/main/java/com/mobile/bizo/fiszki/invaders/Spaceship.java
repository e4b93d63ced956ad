/*
 * Base class for ships. It keeps the spawn point for resetPosition and owns an explosion sprite
 * centred on the hull and shifted 20 px left. It fires a Weapon horizontally from the hull, and
 * plays the explosion while fading the hull out. startHitAnimation wraps an optional listener: it
 * does its own visibility and alpha work first, then forwards each callback.
 */
package com.mobile.bizo.fiszki.invaders;

import com.mobile.bizo.fiszki.PausableGameActivity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.math.MathUtils;

public abstract class Spaceship extends TiledSprite {
    protected float startX, startY;

    protected AnimatedSprite hitAnimation;

    public Spaceship(float pX, float pY, ITiledTextureRegion spaceShipTextureRegion,
            VertexBufferObjectManager pVertexBufferObjectManager, TiledTextureRegion explosionAnimationRegion) {
        super(pX, pY, spaceShipTextureRegion, pVertexBufferObjectManager);

        startX = pX;
        startY = pY;

        hitAnimation = new AnimatedSprite((getWidth() - explosionAnimationRegion.getWidth()) / 2 - 20,
                (getHeight() - explosionAnimationRegion.getHeight()) / 2, explosionAnimationRegion,
                pVertexBufferObjectManager);
        hitAnimation.setVisible(false);
        attachChild(hitAnimation);
    }

    public void shoot(Weapon weapon, float speedX) {
        // Leftward shots leave from the left edge and others from the right, with the weapon
        // centred on that edge. With x 500, speedX -200 and a 20 px weapon, the shot starts at 490
        // and flies to -20, just off screen, at 200 px/s.
        float weaponX = speedX < 0 ? getX() : getX() + getWidth();
        weaponX -= weapon.getWidth() / 2;
        float targetX = speedX < 0 ? -weapon.getWidth() : PausableGameActivity.CAMERA_WIDTH;
        weapon.launch(weaponX, getY() + getHeight() / 2 - weapon.getHeight() / 2, targetX, Math.abs(speedX));
    }

    public void resetPosition() {
        setPosition(startX, startY);
    }

    protected void hideHitAnimation() {
        // Stops the explosion midway. The ship's alpha is left wherever the fade had put it.
        hitAnimation.stopAnimation();
        hitAnimation.setVisible(false);
    }

    protected void startHitAnimation(final long[] frameDurations, final AnimatedSprite.IAnimationListener listener) {
        hitAnimation.setCurrentTileIndex(0);
        // Plays tiles 0 to 23 once, one duration per tile. This matches the 24 entries that
        // PlayerSpaceship.onHit builds.
        hitAnimation.animate(frameDurations, 0, 23, false, new AnimatedSprite.IAnimationListener() {
            public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
                pAnimatedSprite.setVisible(true);
                if (listener != null) {
                    listener.onAnimationStarted(pAnimatedSprite, pInitialLoopCount);
                }
            }

            public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
                if (listener != null) {
                    listener.onAnimationLoopFinished(pAnimatedSprite, pRemainingLoopCount, pInitialLoopCount);
                }
            }

            public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
                // Fade out ship when end of explosion animation.
                float alpha = MathUtils.bringToBounds(0, 1,
                        ((frameDurations.length - 4.0f - pNewFrameIndex) / (frameDurations.length / 2)));
                setAlpha(alpha);

                if (listener != null) {
                    listener.onAnimationFrameChanged(pAnimatedSprite, pOldFrameIndex, pNewFrameIndex);
                }
            }

            public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
                // The ship stays hidden after the explosion unless the listener shows it again.
                pAnimatedSprite.setVisible(false);
                setVisible(false);

                if (listener != null) {
                    listener.onAnimationFinished(pAnimatedSprite);
                }
            }
        });
    }

    public void hide() {
        setVisible(false);
    }

}
