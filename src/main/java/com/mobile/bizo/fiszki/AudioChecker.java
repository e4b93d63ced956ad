/*
 * Reads the device's media-stream volume as a fraction of its maximum.
 */
package com.mobile.bizo.fiszki;

import android.content.Context;
import android.media.AudioManager;

public class AudioChecker {

	/** The media stream's volume, 0..1. */
	public static float getSystemSoundVolume(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// A volume of 7 out of a maximum of 15 gives about 0.47; a maximum of 0 returns 0 instead
		// of dividing.
		return max > 0 ? (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max : 0;
	}
}
