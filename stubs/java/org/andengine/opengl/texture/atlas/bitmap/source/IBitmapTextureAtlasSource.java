// Stand-in for AndEngine's IBitmapTextureAtlasSource: a source whose image is opened when its atlas reaches hardware.
package org.andengine.opengl.texture.atlas.bitmap.source;

import org.andengine.opengl.texture.atlas.source.ITextureAtlasSource;

public interface IBitmapTextureAtlasSource extends ITextureAtlasSource {
	/** Opens the image, as the engine does when writing it to the texture; throws when it can't be had. */
	public void onLoadBitmap();
}
