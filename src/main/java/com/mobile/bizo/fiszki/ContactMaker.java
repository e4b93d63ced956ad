/*
 * Wraps a shape in a static Box2D box body that starts inactive and can later be placed, hidden
 * and shown to switch its contacts on and off. The shape is attached to the given parent and kept
 * in step with the body by a physics connector. Body changes run on the engine's update thread,
 * but the active flag changes at once on the caller's thread, so isActive can report true before
 * the body is actually enabled.
 */
package com.mobile.bizo.fiszki;

import static org.andengine.extension.physics.box2d.util.constants.PhysicsConstants.PIXEL_TO_METER_RATIO_DEFAULT;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.andengine.engine.Engine;
import org.andengine.entity.IEntity;
import org.andengine.entity.shape.IAreaShape;
import org.andengine.extension.physics.box2d.PhysicsConnector;
import org.andengine.extension.physics.box2d.PhysicsFactory;
import org.andengine.extension.physics.box2d.PhysicsWorld;

public class ContactMaker {

    private Body body;
    private IAreaShape shape;
    private Engine engine;
    private IEntity parent;
    private PhysicsWorld physicsWorld;
    private boolean active;
    private Object userData;

    public ContactMaker(IAreaShape shape, short categoryBits, IEntity parent, Engine engine, PhysicsWorld physicsWorld, GameActivity.GameTag tag, boolean isSensor) {
        this.shape = shape;
        // Alpha is zero, so the shape is drawn fully transparent and only marks the area the body
        // covers.
        shape.setColor(1, 1, 0, 0);
        this.engine = engine;
        this.parent = parent;
        this.physicsWorld = physicsWorld;
        create(categoryBits, tag, isSensor);
    }

    public ContactMaker(IAreaShape shape, short categoryBits, IEntity parent, Engine engine, PhysicsWorld physicsWorld, GameActivity.GameTag tag) {
        this(shape, categoryBits, parent, engine, physicsWorld, tag, false);
    }

    private void create(short categoryBits, GameActivity.GameTag tag, boolean isSensor) {
        // Density 1, elasticity 0.5, friction 0.5.
        FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(1, 0.5f, 0.5f);

        // Only the mask is taken from the given bits, so the fixture collides with fixtures whose
        // category shares a bit with them; its own category stays at the fixture def's default.
        fixtureDef.filter.maskBits = categoryBits;
        fixtureDef.isSensor = isSensor;

        body = PhysicsFactory.createBoxBody(physicsWorld, shape, BodyDef.BodyType.StaticBody, fixtureDef);
        // Created inactive so it takes part in no contacts until place or show is called.
        body.setActive(false);
        physicsWorld.registerPhysicsConnector(new PhysicsConnector(shape, body));
        // The body's user data pairs this object with the game tag, so contact handling can get
        // back to this ContactMaker; this is separate from the userData field.
        body.setUserData(new Tag(this, tag));
        parent.attachChild(shape);
        active = false;
    }

    /**
     * Takes the shape's top-left pixel position, while the body is placed by its center, so half
     * the shape's size is added before dividing, e.g. a 64x64 shape at (100, 50) is centred at
     * (132, 82) px, that is (4.125, 2.5625) m.
     */
    public void place(final float pX, final float pY) {
        active = true;
        engine.runOnUpdateThread(new Runnable() {

            @Override
            public void run() {
                // convert pixel position of the shape's center to physics units (32 px per meter)
                body.setTransform((pX + shape.getWidth() / 2) / PIXEL_TO_METER_RATIO_DEFAULT, (pY + shape.getHeight() / 2) / PIXEL_TO_METER_RATIO_DEFAULT, 0);
                body.setActive(true);
            }
        });
    }

    /**
     * Deactivating stops contacts but leaves the body where it is, so show reactivates it at the
     * same place.
     */
    public void hide() {
        active = false;
        engine.runOnUpdateThread(new Runnable() {

            @Override
            public void run() {
                body.setActive(false);
            }
        });
    }

    public void show() {
        active = true;
        engine.runOnUpdateThread(new Runnable() {

            @Override
            public void run() {
                body.setActive(true);
            }
        });
    }

    /**
     * Reflects the last place, show or hide call, not necessarily the body's state yet.
     */
    public boolean isActive() {
        return active;
    }

    public Object getUserData() {
        return userData;
    }

    /**
     * Caller data kept here, unrelated to the Tag stored on the body.
     */
    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public IAreaShape getShape() {
        return shape;
    }
}
