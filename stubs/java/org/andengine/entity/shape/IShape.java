// Stand-in for AndEngine's IShape: an entity with a scene-space outline that can be touched and collide.
package org.andengine.entity.shape;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.ITouchArea;

public interface IShape extends IEntity, ITouchArea {
	public boolean collidesWith(IShape pOtherShape);
	/** The outline's corners in scene coordinates (x0, y0, x1, y1, ...). */
	public float[] getSceneVertices();
}
