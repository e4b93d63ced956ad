// Stand-in for AndEngine's MusicFactory: opens the asset (a missing one throws IOException) and makes a silent Music.
package org.andengine.audio.music;

import java.io.IOException;

import android.content.Context;

public class MusicFactory {
	private static String sAssetBasePath = "";

	public static void setAssetBasePath(final String pAssetBasePath) {
		if(pAssetBasePath.endsWith("/") || pAssetBasePath.length() == 0) {
			sAssetBasePath = pAssetBasePath;
		} else {
			throw new IllegalStateException("The asset base path must be empty or end with /: " + pAssetBasePath);
		}
	}

	public static Music createMusicFromAsset(final MusicManager pMusicManager, final Context pContext, final String pAssetPath) throws IOException {
		// Makes a silent Music; AndEngine's backs it with a MediaPlayer on the asset.
		final Music music = new Music(pContext, sAssetBasePath + pAssetPath);
		if(pMusicManager != null) {
			pMusicManager.add(music);
		}
		return music;
	}
}
