/*
 * Copies the database file to a backup file and back, as a lazily created singleton. The backup
 * lives in the external files directory, or in internal files when external storage is
 * unavailable. DBHelper calls restore when the database file is missing.
 */
package com.mobile.bizo.fiszki.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Keeps a copy of the closed database file in the app's external files (or files) directory. */
public class DBFileBackuper {
	private static DBFileBackuper instance;

	/**
	 * Synchronized so that concurrent first calls create one instance.
	 */
	public static synchronized DBFileBackuper getInstance() {
		if(instance == null)
			instance = new DBFileBackuper();
		return instance;
	}

	private File getBackupFile(Context context) {
		// getExternalFilesDir returns null when external storage is unavailable.
		File dir = context.getExternalFilesDir(null);
		if(dir == null)
			dir = context.getFilesDir();
		return new File(dir, DBHelper.DB_NAME + ".backup");
	}

	/** Copies the database file aside; false when there is none or the copy fails. */
	public boolean backup(Context context) {
		return copy(context.getDatabasePath(DBHelper.DB_NAME), getBackupFile(context));
	}

	/** Puts the backup in the database file's place; false when there is no backup or the copy fails. */
	public boolean restore(Context context) {
		return copy(getBackupFile(context), context.getDatabasePath(DBHelper.DB_NAME));
	}

	private boolean copy(File from, File to) {
		// A missing source returns false before the target is touched.
		if(!from.isFile())
			return false;
		to.getParentFile().mkdirs();
		try {
			InputStream in = new FileInputStream(from);
			try {
				OutputStream out = new FileOutputStream(to);
				try {
					byte[] buffer = new byte[8192];
					int length;
					while((length = in.read(buffer)) != -1)
						out.write(buffer, 0, length);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch(IOException e) {
			// A failed copy deletes the target, so no partial file is left. On restore, this
			// removes the database file.
			to.delete();
			return false;
		}
	}
}
