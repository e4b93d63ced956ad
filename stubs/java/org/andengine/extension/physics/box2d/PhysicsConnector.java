// Stand-in for AndEngine's Box2D extension PhysicsConnector: after each step, puts its shape's centre on the
// body's position (32 px per metre) and turns the shape to the body's angle.
package org.andengine.extension.physics.box2d;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.shape.IAreaShape;
import org.andengine.extension.physics.box2d.util.constants.PhysicsConstants;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

public class PhysicsConnector implements IUpdateHandler, PhysicsConstants {
	protected final IAreaShape mShape;
	protected final Body mBody;
	protected final float mShapeHalfBaseWidth;
	protected final float mShapeHalfBaseHeight;

	public PhysicsConnector(final IAreaShape pAreaShape, final Body pBody) {
		this.mShape = pAreaShape;
		this.mBody = pBody;
		this.mShapeHalfBaseWidth = pAreaShape.getWidth() * 0.5f;
		this.mShapeHalfBaseHeight = pAreaShape.getHeight() * 0.5f;
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		final Vector2 position = this.mBody.getPosition();
		this.mShape.setPosition(position.x * PIXEL_TO_METER_RATIO_DEFAULT - this.mShapeHalfBaseWidth, position.y * PIXEL_TO_METER_RATIO_DEFAULT - this.mShapeHalfBaseHeight);
		this.mShape.setRotation((float) Math.toDegrees(this.mBody.getAngle()));
	}

	@Override
	public void reset() {
	}
}
