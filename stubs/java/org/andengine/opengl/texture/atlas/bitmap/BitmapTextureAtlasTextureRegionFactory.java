// Stand-in for AndEngine's BitmapTextureAtlasTextureRegionFactory: regions sized from the asset PNG, placed by build().
package org.andengine.opengl.texture.atlas.bitmap;

import org.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;

import android.content.res.AssetManager;

public class BitmapTextureAtlasTextureRegionFactory {
	private static String sAssetBasePath = "";

	public static void setAssetBasePath(final String pAssetBasePath) {
		if(pAssetBasePath.endsWith("/") || pAssetBasePath.length() == 0) {
			sAssetBasePath = pAssetBasePath;
		} else {
			throw new IllegalStateException("The asset base path must be empty or end with /: " + pAssetBasePath);
		}
	}

	public static TextureRegion createFromAsset(final BuildableBitmapTextureAtlas pBuildableBitmapTextureAtlas, final AssetManager pAssetManager, final String pAssetPath) {
		final AssetBitmapTextureAtlasSource source = AssetBitmapTextureAtlasSource.create(pAssetManager, sAssetBasePath + pAssetPath);
		final TextureRegion region = new TextureRegion(pBuildableBitmapTextureAtlas, 0, 0, source.getTextureWidth(), source.getTextureHeight());
		// AndEngine's regions have no names; naming each after its asset path lets toString()
		// report which image a region shows.
		region.setName(sAssetBasePath + pAssetPath);
		pBuildableBitmapTextureAtlas.addTextureAtlasSource(source, new Runnable() {
			@Override
			public void run() {
				region.setTexturePosition(source.getTextureX(), source.getTextureY());
			}
		});
		return region;
	}

	public static TiledTextureRegion createTiledFromAsset(final BuildableBitmapTextureAtlas pBuildableBitmapTextureAtlas, final AssetManager pAssetManager, final String pAssetPath, final int pTileColumns, final int pTileRows) {
		final AssetBitmapTextureAtlasSource source = AssetBitmapTextureAtlasSource.create(pAssetManager, sAssetBasePath + pAssetPath);
		final TiledTextureRegion region = TiledTextureRegion.create(pBuildableBitmapTextureAtlas, 0, 0, source.getTextureWidth(), source.getTextureHeight(), pTileColumns, pTileRows);
		region.setName(sAssetBasePath + pAssetPath);
		pBuildableBitmapTextureAtlas.addTextureAtlasSource(source, new Runnable() {
			@Override
			public void run() {
				final float tileWidth = (float) source.getTextureWidth() / pTileColumns;
				final float tileHeight = (float) source.getTextureHeight() / pTileRows;
				for(int i = 0; i < region.getTileCount(); i++) {
					region.setTexturePosition(i, source.getTextureX() + (i % pTileColumns) * tileWidth, source.getTextureY() + (i / pTileColumns) * tileHeight);
				}
			}
		});
		return region;
	}
}
