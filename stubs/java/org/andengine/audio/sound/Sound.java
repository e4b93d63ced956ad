// Stand-in for AndEngine's Sound: a silent clip made from an asset.
package org.andengine.audio.sound;

import java.io.IOException;

import org.andengine.audio.BaseAudioEntity;

import android.content.Context;

public class Sound extends BaseAudioEntity {
	/**
	 * Silent here; AndEngine's Sound plays through a SoundPool.
	 */
	Sound(final Context pContext, final String pAssetPath) throws IOException {
		super(assetDurationMillis(pContext, pAssetPath));
	}
}
