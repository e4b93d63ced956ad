/*
 * Draws one memory card as two sprites at the same spot, a back that takes touches and a hidden
 * face, and animates turning between them. Touching the back while fewer than two cards are in
 * play flips it: the back turns edge-on, then the face turns from edge-on to flat. Half a second
 * after the face appears, the card reports itself to its Board through informBoard. The static
 * activeCards count is shared by all cards to cap flips at two per turn: flipping up raises it,
 * flipping back lowers it, and Board zeroes it after a match. isTouched keeps one card from being
 * flipped again until it is fully back.
 */
package com.mobile.bizo.fiszki.memory;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.modifier.IModifier;

public class Card extends Entity {

    private Sprite firstSpr;
    private Sprite secondSpr;

    /**
     * Set when the card starts turning up and cleared only once the back is fully showing again,
     * so a card cannot be flipped twice in one turn.
     */
    private boolean isTouched;
    private final float ROTATION_SPEED = 0.25f;

    private Board board;
    private Scene gameScene;

    private TextureRegion firstTextureRegion;
    private TextureRegion secondTextureRegion;

    /**
     * Static, so one count covers every card on the board.
     */
    private static int activeCards = 0;

    /**
     * One-shot 0.5 s delay, longer than one 0.25 s turn, so the board is told only after the face
     * has finished rotating flat; changeToSecondSprite resets it before each reuse.
     */
    final TimerHandler informBoardTimer = new TimerHandler(0.5f, new ITimerCallback()
    {
        @Override
        public void onTimePassed(final TimerHandler pTimerHandler)
        {
            sendInfoToBoard();
        }
    });

    /**
     * Only the back sprite is registered as a touch area; the face sprite never receives touches.
     */
    Card(float x, float y, TextureRegion firstTextureRegion, TextureRegion secondTextureRegion, Board board, VertexBufferObjectManager pVertexBufferObjectManager, Scene gameScene) {

        this.board = board;
        this.gameScene = gameScene;
        this.firstTextureRegion = firstTextureRegion;
        this.secondTextureRegion = secondTextureRegion;

        isTouched = false;
        firstSpr = create(x, y, firstTextureRegion, pVertexBufferObjectManager);
        gameScene.attachChild(firstSpr);
        gameScene.registerTouchArea(firstSpr);

        secondSpr = create(x, y, secondTextureRegion, pVertexBufferObjectManager);
        secondSpr.setVisible(false);
        gameScene.attachChild(secondSpr);
    }

    private Sprite create(float x, float y, TextureRegion textureRegion, VertexBufferObjectManager pVertexBufferObjectManager) {
        return new Sprite(x, y, textureRegion, pVertexBufferObjectManager) {
            @Override
            public boolean onAreaTouched(TouchEvent touchEvent, float touchAreaLocalX, float touchAreaLocalY) {
                // Ignores touches while two cards are already turned or this card is up, but still
                // returns true so the touch is consumed. Turning about the vertical axis moves the
                // sprite's edges along z by up to half a card width, so the wider z range keeps
                // the turning card from being clipped.
                if (touchEvent.isActionDown() && activeCards < 2 && !isTouched) {
                    // set z clipping planes to -100, 100 before flipping
                    MemoryActivity.getEngine().getCamera().setZClippingPlanes(-100, 100);

                    changeToSecondSprite();

                    isTouched = true;
                }
                return true;
            }

            @Override
            protected void applyRotation(GLState pGLState)
            {
                final float rotation = this.mRotation;

                if(rotation != 0)
                {
                    final float rotationCenterX = this.mRotationCenterX;
                    final float rotationCenterY = this.mRotationCenterY;

                    pGLState.translateModelViewGLMatrixf(rotationCenterX, rotationCenterY, 0);
                    pGLState.rotateModelViewGLMatrixf(rotation, 0, 1, 0);
                    pGLState.translateModelViewGLMatrixf(-rotationCenterX, -rotationCenterY, 0);
                }
            }
        };
    }

    /**
     * Runs on the engine's update thread so sprites are not detached or disposed while the scene
     * is being updated or drawn.
     */
    public void deleteCard() {
        MemoryActivity.getEngine().runOnUpdateThread(new Runnable() {

            public void run() {
                deleteSprite(firstSpr);
                deleteSprite(secondSpr);
            }
        });
    }

    private void deleteSprite(Sprite spr) {
        // Dropping modifiers and handlers first stops a pending flip callback or the inform timer
        // from acting on a removed sprite.
        spr.clearEntityModifiers();
        spr.clearUpdateHandlers();
        spr.detachSelf();
        gameScene.unregisterTouchArea(spr);
        if(!spr.isDisposed()) {
            spr.dispose();
        }
    }

    public void changeToFirstSprite() {
        // Never drops below zero, since Board may already have zeroed the count.
        if(activeCards > 0)
            activeCards--;
        secondSpr.clearEntityModifiers();
        // Removing update handlers also drops a pending inform timer.
        secondSpr.clearUpdateHandlers();
        // The face turns edge-on first; only then is it hidden, isTouched cleared, and the back
        // turned from 90 back to 0 degrees.
        secondSpr.registerEntityModifier(new RotationModifier(ROTATION_SPEED, 0.0f, 90.0f, new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> iEntityIModifier, IEntity iEntity) {
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> iEntityIModifier, IEntity iEntity) {
                secondSpr.setVisible(false);
                isTouched = false;

                firstSpr.setRotation(90.0f);
                firstSpr.registerEntityModifier(new RotationModifier(ROTATION_SPEED, 90.0f, 0.0f));
                firstSpr.setVisible(true);
            }
        }));
    }

    public void changeToSecondSprite() {
        // Raised at once, so a touch on another card during the animation already sees this card
        // as active.
        activeCards++;
        firstSpr.clearEntityModifiers();
        firstSpr.clearUpdateHandlers();
        // The back turns from 0 to 90 degrees in 0.25 s; the listener then hides it, starts the
        // face at 90, turns it flat and starts the inform timer at the same moment.
        firstSpr.registerEntityModifier(new RotationModifier(ROTATION_SPEED, 0.0f, 90.0f, new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> iEntityIModifier, IEntity iEntity) {
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> iEntityIModifier, IEntity iEntity) {
                firstSpr.setVisible(false);

                secondSpr.setRotation(90.0f);
                // Ends at 0, not 180: a half turn about the vertical axis shows the face mirrored.
                secondSpr.registerEntityModifier(new RotationModifier(ROTATION_SPEED, 90.0f, 0.0f));
                informBoardTimer.reset();
                secondSpr.registerUpdateHandler(informBoardTimer);
                secondSpr.setVisible(true);
            }
        }));
        // Notifies the board when the flip starts, not when it ends.
        board.onCardFlipping(this);
    }

    /**
     * Shows the face instantly, with no animation and no change to activeCards, and marks the card
     * as touched so it cannot be flipped.
     */
    public void setSecond() {
        isTouched = true;
        secondSpr.setVisible(true);
        firstSpr.setVisible(false);
    }

    public void sendInfoToBoard() {
        board.informBoard(this);
    }
    /**
     * True from the middle of a flip up until a flip back has finished.
     */
    public boolean isCardShowed() {
        return secondSpr.isVisible();
    }

    public TextureRegion getSecondTextureRegion() {
        return secondTextureRegion;
    }

    /**
     * Board passes 0 after a match so the next turn can start.
     */
    public static void setActiveCards(int val) {
        activeCards = val;
    }
}
