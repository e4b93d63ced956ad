/*
 * Draws a laser beam that grows leftward out of a muzzle flash and pulses in brightness, and that
 * can be cut short at a hit point marked by a looping spark. fire starts it, setContactMode holds
 * its left end at the hit, setNormalMode lets it grow back and hide removes it. All of these share
 * the beam's scale and the mode field, and getPosRectangle turns the beam's scale and position
 * into its current extent.
 */
package com.mobile.bizo.fiszki.invaders;

import android.graphics.RectF;

import org.andengine.entity.Entity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Laser extends Entity {
    public static final long FIRE_DURATION_MS = 1000;
    
    /**
     * NORMAL means the beam is free to grow to full length. CONTACT means it is held at a hit
     * point with the spark shown. The mode methods act only when the mode actually switches.
     */
    private static enum Mode {
        NORMAL, CONTACT
    }
    
    private Sprite beam;
    private ScaleModifier beamScaleModifier;
    private LoopEntityModifier beamPulsationModifier;
    private AnimatedSprite beamStart;
    private AnimatedSprite beamContact;
    
    private RectF posRectangle = new RectF();
    
    private Mode mode = Mode.NORMAL;
    
    public Laser(ITextureRegion beamRegion, ITiledTextureRegion beamStartRegion, ITiledTextureRegion beamContactRegion, VertexBufferObjectManager vom) {
        beam = new Sprite(0, 0, beamRegion, vom);
        // Turning the beam 180 degrees about its centre puts its local left edge on the right of
        // the screen. Scaling about local x 0 then keeps the right end fixed and stretches the
        // beam to the left.
        beam.setRotationCenter(beam.getWidth() / 2, beam.getHeight() / 2);
        beam.setRotation(180);
        beam.setScaleCenter(0, beam.getHeight() / 2);
        beam.setVisible(false);
        attachChild(beam);
        
        beamStart = new AnimatedSprite(0, 0, beamStartRegion, vom);
        beamStart.setVisible(false);
        attachChild(beamStart);
        
        beamContact = new AnimatedSprite(0, 0, beamContactRegion, vom);
        beamContact.setVisible(false);
        attachChild(beamContact);
                        
        // Scales X from 0 to 1 over 1 s and keeps Y at 1. fire and setNormalMode reset and reuse
        // this one instance.
        beamScaleModifier = new ScaleModifier(1, 0, 1, 1, 1);
        
        // Alpha dips to 0.7 and back, 0.2 s each way, and repeats until hide unregisters it.
        beamPulsationModifier = new LoopEntityModifier(new SequenceEntityModifier(
                new AlphaModifier(0.2f, 1, 0.7f), new AlphaModifier(0.2f, 0.7f, 1)));
    }
    
    public boolean isActive() {
        return beam.isVisible();
    }
    
    public void fire(float weaponBeamX, float y) {
        // Here y is the top edge of the muzzle flash. The flash's right edge sits on weaponBeamX,
        // and it plays once at 50 ms a frame; the beam's right end goes 10 px further left,
        // centred on the flash.
        beamStart.setPosition(weaponBeamX - beamStart.getWidth(), y);
        beamStart.setCurrentTileIndex(0);
        beamStart.setVisible(true);
        beamStart.animate(50, false);
        
        beam.setPosition(weaponBeamX - beam.getWidth() - 10, y + beamStart.getHeight() / 2 - beam.getHeight() / 2);
        beam.setScaleX(0);
        beamScaleModifier.reset(1, 0, 1, 1, 1);
        beam.registerEntityModifier(beamScaleModifier);
        beamPulsationModifier.reset();
        beam.registerEntityModifier(beamPulsationModifier);
        beam.setVisible(true);
        
        mode = Mode.NORMAL;
    }
    
    public void setNormalMode() {
        if(mode != Mode.NORMAL) {
            // Grows back at the firing speed (the full length in 1 s), so only the cut part's time.
            float duration = 1 - beam.getScaleX();
            if(duration > 0) {
                beamScaleModifier.reset(duration, beam.getScaleX(), 1, 1, 1);
                beam.registerEntityModifier(beamScaleModifier);
            }
            beamContact.setVisible(false);
            beamContact.stopAnimation(0);
            mode = Mode.NORMAL;
        }
    }
    
    public void setContactMode(float contactX, float contactY) {
        if(mode != Mode.CONTACT) {
            beam.unregisterEntityModifier(beamScaleModifier);
            // The scale is the visible length over the full width. With x 100 and width 400 the
            // right end is at 500, so a contact at 300 gives 0.5 and puts the beam's left end at
            // 300.
            beam.setScaleX(((beam.getX() + beam.getWidth()) - contactX) / beam.getWidth());
            
            // The spark loops at 40 ms a frame, with its left edge on the beam's left end. Later
            // calls while already in CONTACT are ignored, so a moving contact point does not
            // re-cut the beam.
            beamContact.animate(40);
            RectF rect = getPosRectangle();
            beamContact.setPosition(rect.left, (rect.top + rect.bottom) / 2 - beamContact.getHeight() / 2);
            beamContact.setVisible(true);
            mode = Mode.CONTACT;
        }
    }
    
    public void hide() {
        // The beam's scale is not reset here; fire starts it from 0 again.
        beamStart.setVisible(false);
        beam.unregisterEntityModifier(beamScaleModifier);
        beam.unregisterEntityModifier(beamPulsationModifier);
        beam.setVisible(false);
        beamContact.setVisible(false);
    }
    
    public void updateY(float y) {
        // Here y is the centre line, and each part is centred on it. Nothing moves while the beam
        // is hidden.
        if(isActive()) {
            beamStart.setY(y - beamStart.getHeight() / 2);
            beam.setY(y - beam.getHeight() / 2);
            beamContact.setY(y - beamContact.getHeight() / 2);
        }
    }
    
    public RectF getPosRectangle() {
        // The same RectF is refilled and returned on each call. Its left edge follows the scaled
        // length, while its height is unscaled.
        posRectangle.right = beam.getX() + beam.getWidth();
        posRectangle.left = posRectangle.right - beam.getWidth() * beam.getScaleX();
        posRectangle.top = beam.getY();
        posRectangle.bottom = posRectangle.top + beam.getHeight();
        return posRectangle;
    }
}
