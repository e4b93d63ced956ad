// Stand-in for AndEngine's TextureOptions: filtering choices, kept only as values.
package org.andengine.opengl.texture;

public class TextureOptions {
	public static final TextureOptions BILINEAR = new TextureOptions();
}
