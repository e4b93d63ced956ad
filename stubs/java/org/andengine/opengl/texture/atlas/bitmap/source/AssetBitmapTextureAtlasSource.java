// Stand-in for AndEngine's AssetBitmapTextureAtlasSource: size read from the asset PNG's header; a missing or
// unreadable asset is logged and gives a 0x0 source that fails when its atlas is loaded to hardware.
package org.andengine.opengl.texture.atlas.bitmap.source;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.res.AssetManager;
import android.util.Log;

public class AssetBitmapTextureAtlasSource implements IBitmapTextureAtlasSource {
	private final AssetManager mAssetManager;
	private final String mAssetPath;
	private final int mWidth;
	private final int mHeight;
	private int mTextureX;
	private int mTextureY;

	private AssetBitmapTextureAtlasSource(final AssetManager pAssetManager, final String pAssetPath, final int pWidth, final int pHeight) {
		this.mAssetManager = pAssetManager;
		this.mAssetPath = pAssetPath;
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	public static AssetBitmapTextureAtlasSource create(final AssetManager pAssetManager, final String pAssetPath) {
		int width = 0;
		int height = 0;
		try {
			final InputStream in = pAssetManager.open(pAssetPath);
			try {
				// Reads the size from a PNG header only; AndEngine decodes the bounds with
				// BitmapFactory, so other formats get 0x0 here but a size there.
				final DataInputStream data = new DataInputStream(in);
				final byte[] signature = new byte[8];
				data.readFully(signature);
				data.readInt();
				if(signature[1] != 'P' || signature[2] != 'N' || signature[3] != 'G' || data.readInt() != 0x49484452) {
					throw new IOException("Not a PNG: " + pAssetPath);
				}
				width = data.readInt();
				height = data.readInt();
			} finally {
				in.close();
			}
		} catch (final IOException e) {
			Log.e("AndEngine", "Cannot read image size: " + pAssetPath, e);
		}
		return new AssetBitmapTextureAtlasSource(pAssetManager, pAssetPath, width, height);
	}

	@Override
	public int getTextureX() {
		return this.mTextureX;
	}

	@Override
	public int getTextureY() {
		return this.mTextureY;
	}

	@Override
	public void setTextureX(final int pTextureX) {
		this.mTextureX = pTextureX;
	}

	@Override
	public void setTextureY(final int pTextureY) {
		this.mTextureY = pTextureY;
	}

	@Override
	public int getTextureWidth() {
		return this.mWidth;
	}

	@Override
	public int getTextureHeight() {
		return this.mHeight;
	}

	@Override
	public void onLoadBitmap() {
		try {
			// Only checks that the asset opens; AndEngine's returns the decoded bitmap, or null.
			this.mAssetManager.open(this.mAssetPath).close();
		} catch (final IOException e) {
			throw new NullPointerException("No image for texture source: " + this.mAssetPath);
		}
	}
}
