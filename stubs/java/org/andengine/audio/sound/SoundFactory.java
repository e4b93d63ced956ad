// Stand-in for AndEngine's SoundFactory: opens the asset (a missing one throws IOException) and makes a silent Sound.
package org.andengine.audio.sound;

import java.io.IOException;

import android.content.Context;

public class SoundFactory {
	private static String sAssetBasePath = "";

	public static void setAssetBasePath(final String pAssetBasePath) {
		if(pAssetBasePath.endsWith("/") || pAssetBasePath.length() == 0) {
			sAssetBasePath = pAssetBasePath;
		} else {
			throw new IllegalStateException("The asset base path must be empty or end with /: " + pAssetBasePath);
		}
	}

	public static Sound createSoundFromAsset(final SoundManager pSoundManager, final Context pContext, final String pAssetPath) throws IOException {
		// Makes a silent Sound; AndEngine's loads the asset into a SoundPool.
		final Sound sound = new Sound(pContext, sAssetBasePath + pAssetPath);
		if(pSoundManager != null) {
			pSoundManager.add(sound);
		}
		return sound;
	}
}
