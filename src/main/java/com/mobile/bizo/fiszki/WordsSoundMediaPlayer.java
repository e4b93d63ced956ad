package com.mobile.bizo.fiszki;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.mobile.bizo.fiszki.data.Word;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A single MediaPlayer is reused for every word. All public methods are synchronized because they
 * share its state and lastSoundFile.
 */
public class WordsSoundMediaPlayer {
	
	private Context context;
	private MediaPlayer player;

	// Last unzipped sound file - used to remove it after playing it
	private File lastSoundFile;
	
	public WordsSoundMediaPlayer(Context context) {
		this.context = context;
		
		player = new MediaPlayer();
	}
	
	/**
	 * Loads sound file and plays it using media player
	 * @param word
	 * @return true if playing started successfully
	 */
	public synchronized boolean loadAndPlay(Word word) {
		return loadAndPlay(word, null);
	}
	
	/**
	 * Loads sound file and plays it using media player
	 * @param word
	 * @param completionListener listener called when sound finished playing
	 * @return true if playing started successfully
	 */
	public synchronized boolean loadAndPlay(Word word, MediaPlayer.OnCompletionListener completionListener) {
		if(!prepareWord(word)) {
			// Fail - it didn't play
			return false;
		}
		
		player.setOnCompletionListener(completionListener);
		player.start();
		
		return true;
	}
	
	/**
	 * Returns duration in milliseconds
	 */
	public synchronized int getDuration(Word word) {
		if(!prepareWord(word)) {
			return 0;
		}
		
		// getDuration can be negative when the length is unknown, so the result is clamped to 0.
		return Math.max(0, player.getDuration());
	}
	
	/**
	 * Loads sound file from assets (or from downloaded zip) and prepares it using media player
	 * @param word
	 * @return true if loaded successfully
	 */
	private boolean prepareWord(Word word) {
		// The reset must come first, because MediaPlayer accepts setDataSource only in the idle
		// state.
		unloadLastSound();
		
		String defaultSoundPath = WordsSoundManager.getWordSoundPathInAssets(word);
		boolean loaded = preparePlayerFromAssets(defaultSoundPath);
		if(!loaded) {
			// Extraction from the zip is attempted only when the asset can't be prepared.
			lastSoundFile = WordsSoundManager.unzipWordSound(word, context);
			if(lastSoundFile != null) {
				loaded = preparePlayerFromFile(lastSoundFile);
			} else {
				loaded = false;
			}
		}
		
		return loaded;
	}
	
	public synchronized void stopPlaying() {
		unloadLastSound();
	}
	
	private boolean preparePlayerFromAssets(String soundPath) {
		// Prepare media player to play word sound
		boolean prepared = false;
		AssetFileDescriptor afd = null;
		try {
			afd = context.getAssets().openFd(soundPath);			
			// The offset and length are needed because the descriptor can cover more than this one
			// asset.
			player.setDataSource(afd.createInputStream().getFD(), afd.getStartOffset(), afd.getLength());
			player.prepare();			 
			prepared = true;
		} catch (IOException e) {
			// Sound can't be played
			prepared = false;
		} finally {
			if(afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
				}
			}
		}
		
		return prepared;
	}
	
	private boolean preparePlayerFromFile(File soundFile) {
		// Prepare media player to play word sound
		boolean prepared = false;
		FileInputStream is = null;
		try {
			is = new FileInputStream(soundFile);			
			player.setDataSource(is.getFD());
			player.prepare();			 
			prepared = true;
		} catch (IOException e) {	
			// Sound can't be played
			prepared = false;
		} finally {
			// The descriptor is closed after prepare, once the player no longer needs it from the
			// caller.
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		
		return prepared;
	}
	
	private void unloadLastSound() {
		player.reset();
		
		// The extracted file is deleted after reset, once the player has stopped reading it.
		if(lastSoundFile != null) {
			// Remove last file
			lastSoundFile.delete();
		}
	}
}
