// Stand-in for AndEngine's IAreaShape: a shape with a width and height.
package org.andengine.entity.shape;

public interface IAreaShape extends IShape {
	public float getWidth();
	public float getHeight();
	public float getWidthScaled();
	public float getHeightScaled();
	public void setWidth(float pWidth);
	public void setHeight(float pHeight);
	public void setSize(float pWidth, float pHeight);
}
