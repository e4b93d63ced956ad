/*
 * Finds word sounds either in the bundled assets, keyed by word ID, or in downloaded zip archives
 * kept per subject in the app's files directory and keyed by the word text. Zipped sounds are
 * extracted into a shared "words" directory, which clearUnzippedDir empties. isWordSoundAvailable
 * checks the assets first and the zip second.
 */
package com.mobile.bizo.fiszki;

import android.content.Context;

import com.mobile.bizo.fiszki.data.Word;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class WordsSoundManager {

	public static String getWordSoundPathInAssets(Word word) {
		// E.g. a word ID of 42 maps to "sfx/words/42.ogg".
		return "sfx/words/" + word.getWordID() + ".ogg";
	}

	/**
	 * Unzips word sound from downloaded zip file
	 * @return File with unzipped sound or null if unzipping failed
	 */
	public static File unzipWordSound(Word word, Context context) {
		File unzippedSound = null;
		File unzippedSoundsDir = getUnzippedSoundsDir(context);		
		try {
			ZipFile zipFile = new ZipFile(getWordSoundFile(word, context));			
			// A password is set only for encrypted archives.
			if(zipFile.isEncrypted()) {
				zipFile.setPassword("ZIP_PASSWORD_PLACEHOLDER");
			}
			// The entry inside the archive must be named after the word text with ".ogg" added.
			String soundFileName = word.getWord() + ".ogg"; // Name of extracted sound file
			zipFile.extractFile(soundFileName, unzippedSoundsDir.getAbsolutePath());
			// The File is built from the name alone; a ZipException skips this line and the method
			// returns null.
			unzippedSound = new File(unzippedSoundsDir, soundFileName);
		} catch (ZipException e) {}
		
		return unzippedSound;
	}

	/**
	 * Checks if word sound file is available (in assets or in downloaded directory)
	 * @param word
	 */
	public static boolean isWordSoundAvailable(Word word, Context context) {
		boolean available = true;
		try {
			// The stream is opened and closed right away, only to test whether the asset exists.
			context.getAssets().open(getWordSoundPathInAssets(word)).close();
		} catch (IOException e) {
			// Else sound wasn't downloaded before
			if(!getWordSoundFile(word, context).exists()) {
				available = false;
			}
		}
		
		return available;
	}
	
	private static File getWordSoundFile(Word word, Context context) {
		// E.g. subject 3 and word "dog" give <filesDir>/3/dog.zip.
		return new File(WordsSoundManager.getZippedSoundsDir(context, word.getSubjectID()), word.getWord() + ".zip");
	}

	public static File getZippedSoundsDir(Context context, int subjectID) {
		File zippedSoundsDir = new File(WordsSoundManager.getDownloadedSoundsDir(context), String.valueOf(subjectID));
		// Creates the directory on every call, so callers always get a directory that exists.
		zippedSoundsDir.mkdirs();
		return zippedSoundsDir;
	}
	
	public static void clearUnzippedDir(Context context) {
		// Remove all unzipped files
		File[] unzippedSounds = WordsSoundManager.getUnzippedSoundsDir(context).listFiles();
		// Deletes only the direct entries of the "words" directory.
		for(File unzippedSound : unzippedSounds) {
			unzippedSound.delete();
		}
	}
	
	private static File getUnzippedSoundsDir(Context context) {
		// Extracted sounds from all subjects share this single directory.
		File unzippedSoundsDir = new File(WordsSoundManager.getDownloadedSoundsDir(context), "words");		
		unzippedSoundsDir.mkdirs();
		return unzippedSoundsDir;
	}
	
	private static File getDownloadedSoundsDir(Context context) {
		return context.getFilesDir();
	}
}
