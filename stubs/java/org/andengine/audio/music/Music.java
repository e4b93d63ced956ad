// Stand-in for AndEngine's Music: a silent track made from an asset.
package org.andengine.audio.music;

import java.io.IOException;

import org.andengine.audio.BaseAudioEntity;

import android.content.Context;

public class Music extends BaseAudioEntity {
	/**
	 * Silent here; AndEngine's Music wraps a MediaPlayer.
	 */
	Music(final Context pContext, final String pAssetPath) throws IOException {
		super(assetDurationMillis(pContext, pAssetPath));
	}
}
