// Stand-in for AndEngine's BaseAudioEntity: keeps play/pause/stop/release/looping/volume as state; nothing is heard.
// A clip with a known duration stops "playing" once that much (SystemClock) time has passed, unless looping.
package org.andengine.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.os.SystemClock;

public abstract class BaseAudioEntity {
	private final long mDurationMillis;
	private boolean mPlaying;
	private boolean mLooping;
	private boolean mReleased;
	private float mVolume = 1.0f;
	private long mStartedAt;
	private long mPlayedMillis;

	protected BaseAudioEntity(final long pDurationMillis) {
		this.mDurationMillis = pDurationMillis;
	}

	protected void assertNotReleased() {
		if(this.mReleased) {
			throw new IllegalStateException(this.getClass().getSimpleName() + " already released.");
		}
	}

	public boolean isReleased() {
		return this.mReleased;
	}

	public boolean isPlaying() {
		// Unlike AndEngine, where Android's players end playback, a non-looping clip of known
		// length stops by uptime: a 3000 ms clip played 1000 ms before a pause and resumed 2000 ms
		// ago now reads as stopped and rewinds to 0.
		if(this.mPlaying && !this.mLooping && this.mDurationMillis > 0 && this.mPlayedMillis + SystemClock.uptimeMillis() - this.mStartedAt >= this.mDurationMillis) {
			this.mPlaying = false;
			this.mPlayedMillis = 0;
		}
		return this.mPlaying;
	}

	public void play() {
		this.assertNotReleased();
		if(!this.isPlaying()) {
			this.mPlayedMillis = 0;
			this.start();
		}
	}

	public void resume() {
		this.assertNotReleased();
		if(!this.isPlaying()) {
			this.start();
		}
	}

	private void start() {
		this.mPlaying = true;
		this.mStartedAt = SystemClock.uptimeMillis();
	}

	public void pause() {
		this.assertNotReleased();
		if(this.isPlaying()) {
			this.mPlayedMillis += SystemClock.uptimeMillis() - this.mStartedAt;
			this.mPlaying = false;
		}
	}

	public void stop() {
		this.assertNotReleased();
		this.mPlaying = false;
		this.mPlayedMillis = 0;
	}

	public void release() {
		this.assertNotReleased();
		this.mPlaying = false;
		this.mReleased = true;
	}

	public boolean isLooping() {
		return this.mLooping;
	}

	public void setLooping(final boolean pLooping) {
		this.assertNotReleased();
		this.mLooping = pLooping;
	}

	public float getVolume() {
		return this.mVolume;
	}

	public void setVolume(final float pVolume) {
		this.assertNotReleased();
		this.mVolume = pVolume;
	}

	/** Length of an Ogg Vorbis clip from its last page's granule position and its sample rate; 0 when unknown. */
	private static long oggDurationMillis(final byte[] pData) {
		final int first = indexOf(pData, 0);
		final int last = lastIndexOf(pData);
		if(first < 0 || last < 0 || first + 27 >= pData.length) {
			return 0;
		}
		// Per the Ogg and Vorbis layouts: a 27-byte page header plus segment table (count at byte
		// 26), then identification packet type 1 with the sample rate at byte 12; granule 441000
		// at 44100 Hz gives 10000 ms.
		final int packet = first + 27 + (pData[first + 26] & 0xFF);
		if(packet + 16 > pData.length || pData[packet] != 1) {
			return 0;
		}
		final long rate = littleEndian(pData, packet + 12, 4);
		final long granule = littleEndian(pData, last + 6, 8);
		return rate > 0 && granule > 0 ? granule * 1000 / rate : 0;
	}

	private static int indexOf(final byte[] pData, final int pFrom) {
		for(int i = pFrom; i + 4 <= pData.length; i++) {
			if(pData[i] == 'O' && pData[i + 1] == 'g' && pData[i + 2] == 'g' && pData[i + 3] == 'S') {
				return i;
			}
		}
		return -1;
	}

	private static int lastIndexOf(final byte[] pData) {
		int found = -1;
		for(int i = indexOf(pData, 0); i >= 0 && i + 14 <= pData.length; i = indexOf(pData, i + 1)) {
			found = i;
		}
		return found;
	}

	private static long littleEndian(final byte[] pData, final int pOffset, final int pLength) {
		long value = 0;
		for(int i = pLength - 1; i >= 0; i--) {
			value = (value << 8) | (pData[pOffset + i] & 0xFF);
		}
		return value;
	}

	/** Opens the asset (a missing one throws IOException) and gives its length in milliseconds. */
	protected static long assetDurationMillis(final Context pContext, final String pAssetPath) throws IOException {
		final InputStream in = pContext.getAssets().open(pAssetPath);
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for(int read; (read = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, read);
			}
			return oggDurationMillis(out.toByteArray());
		} finally {
			in.close();
		}
	}
}
