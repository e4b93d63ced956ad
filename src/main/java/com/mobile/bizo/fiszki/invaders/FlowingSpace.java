package com.mobile.bizo.fiszki.invaders;

import java.util.Random;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/*
 * Space background that creates illusion of spaceship flying forward.  
 */
public class FlowingSpace extends Entity {
    private Sprite[] space = new Sprite[2];
    private MoveXModifier[] moveModifiers = new MoveXModifier[2];
    private MovingSpaceObject[] movingObjects;
    private Random random;
    private TimerHandler moveObjectTimerHandler;
    
    /*
     * Create FlowingSpace with given position, speed (defined as flowing duration), 
     * background space texture region and list of MovingSpaceObjects to be moving on background.
     */
    public FlowingSpace(float spaceX, float spaceY, float duration, ITextureRegion textureRegion, VertexBufferObjectManager manager, MovingSpaceObject[] movingObjects) {
        super(spaceX, spaceY);
        
        this.movingObjects = movingObjects;
        
        float partSpaceX = 0;
        
        //Creates space background parts and modifiers to move them
        for(int i = 0; i < space.length; i++) {
            space[i] = new Sprite(partSpaceX, 0, textureRegion, manager);
            space[i].setScaleCenter(0, 0);
            space[i].setScale(1.09f); //slightly enlarges space background
            // Each part slides left by exactly its own scaled width and then loops back to its
            // start, so the two parts take turns covering the view. With a scaled width W, part 0
            // runs from 0 to -W and part 1 from W-2 to -2.
            moveModifiers[i] = new MoveXModifier(duration, partSpaceX, partSpaceX - space[i].getWidthScaled());
            
            attachChild(space[i]);
            
            // The next part starts where this one ends. With a scaled width of 872, part 1 starts
            // at x = 870.
            partSpaceX = partSpaceX + space[i].getWidthScaled() - 2; //slightly overlaps parts to avoid a gap
        }
        
        //Attaches moving objects to space background
        for(MovingSpaceObject movingObject : movingObjects) {
            attachChild(movingObject);
        }
        
        //Random object meant to randomize moving objects on backgound 
        random = new Random();
        
        // The first object launch comes 5 s after startFlowing. movingObjects must not be empty,
        // because Random.nextInt(0) throws.
        moveObjectTimerHandler = new TimerHandler(5, new ITimerCallback() {
            public void onTimePassed(TimerHandler timer) {
                MovingSpaceObject movingObject = movingObjects[random.nextInt(movingObjects.length)]; //randomly chooses object to move from array of them
                
                // If the chosen object is still flying, this tick launches nothing, and only the
                // timer is re-armed.
                if(!movingObject.isMoving()) {
                    movingObject.move();
                }
                
                //Assigns new randomly chosen period of time to TimerHandler
                timer.setTimerSeconds(2 + random.nextFloat() * 6);
                // The handler was built without auto-reset, so without this reset it would fire
                // only once. The next wait is anywhere from 2 to 8 s.
                timer.reset();
            }
        });
    }

    /*
     * Starts flowing background spaces and its moving objects
     */
    public void startFlowing() {
        // Clearing first lets startFlowing be called again without stacking loops on the sprites
        // or registering the timer twice.
        stopFlowing();
        
        //Starts background movement
        for(int i = 0; i < space.length; i++) {
            space[i].registerEntityModifier(new LoopEntityModifier(moveModifiers[i]));
        }
        
        //Starts moving objects on background
        registerUpdateHandler(moveObjectTimerHandler);
    }
    
    /*
     * Stops all flowing background
     */
    public void stopFlowing() {
        unregisterUpdateHandler(moveObjectTimerHandler);
        
        for(MovingSpaceObject movingObject : movingObjects) { //stops every moving object
            movingObject.clean();
        }
        
        for(int i = 0; i < space.length; i++) { //stops background spaces
            // The parts stay where they stopped. The next start restarts each loop from its
            // initial x.
            space[i].clearEntityModifiers();
        }
    }
}
