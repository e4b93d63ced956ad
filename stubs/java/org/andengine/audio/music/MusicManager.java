// Stand-in for AndEngine's MusicManager: keeps the music made.
package org.andengine.audio.music;

import java.util.ArrayList;
import java.util.List;

public class MusicManager {
	private final List<Music> mMusic = new ArrayList<Music>();

	public void add(final Music pMusic) {
		this.mMusic.add(pMusic);
	}
}
