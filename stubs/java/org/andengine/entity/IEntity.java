// Stand-in for AndEngine's IEntity: a node of the scene tree (see Entity).
package org.andengine.entity;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.util.adt.transformation.Transformation;
import org.andengine.util.color.Color;

/**
 * Declares only part of AndEngine's IEntity; the draw, attach and detach callbacks are absent
 * here.
 */
public interface IEntity extends IUpdateHandler {
	public IEntity getParent();
	public void setParent(IEntity pEntity);
	public boolean hasParent();
	public boolean detachSelf();
	public void attachChild(IEntity pEntity);
	public boolean detachChild(IEntity pEntity);
	public IEntity getChildByIndex(int pIndex);
	public int getChildCount();
	public void sortChildren();
	public int getZIndex();
	public void setZIndex(int pZIndex);

	public float getX();
	public float getY();
	public void setX(float pX);
	public void setY(float pY);
	public void setPosition(float pX, float pY);
	public float getRotation();
	public void setRotation(float pRotation);
	public void setRotationCenter(float pRotationCenterX, float pRotationCenterY);
	public float getScaleX();
	public float getScaleY();
	public void setScale(float pScale);
	public void setScale(float pScaleX, float pScaleY);

	public boolean isVisible();
	public void setVisible(boolean pVisible);
	public boolean isIgnoreUpdate();
	public void setIgnoreUpdate(boolean pIgnoreUpdate);
	public Color getColor();
	public void setColor(Color pColor);
	public void setColor(float pRed, float pGreen, float pBlue);
	public void setColor(float pRed, float pGreen, float pBlue, float pAlpha);
	public float getAlpha();
	public void setAlpha(float pAlpha);
	public Object getUserData();
	public void setUserData(Object pUserData);

	public void registerUpdateHandler(IUpdateHandler pUpdateHandler);
	public boolean unregisterUpdateHandler(IUpdateHandler pUpdateHandler);
	public void clearUpdateHandlers();
	public void registerEntityModifier(IEntityModifier pEntityModifier);
	public boolean unregisterEntityModifier(IEntityModifier pEntityModifier);
	public void clearEntityModifiers();

	public Transformation getLocalToSceneTransformation();
	public Transformation getSceneToLocalTransformation();
	public float[] convertLocalToSceneCoordinates(float pX, float pY);
	public float[] convertSceneToLocalCoordinates(float pX, float pY);

	public void dispose();
	public boolean isDisposed();
}
