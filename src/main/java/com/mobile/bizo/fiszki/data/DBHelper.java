/*
 * Opens the app's SQLite database. If the file is missing, it is restored from DBFileBackuper's
 * backup, or failing that created by running the asset script in one transaction. getDBSelect and
 * isDBOpen are meaningful only after openDatabase has succeeded.
 */
package com.mobile.bizo.fiszki.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class DBHelper {
	public static final String DB_NAME = "fiszki.db";
	/** Schema and seed, statements ending with ";" at a line end, "--" comment lines. */
	public static final String CREATE_SCRIPT = "db/create.sql";

	private final Context context;
	private SQLiteDatabase db;
	private DBSelect dbSelect;

	public DBHelper(Context context) {
		this.context = context;
	}

	/**
	 * Opens the database file; a missing one is restored from the backup, or else created from
	 * the script in assets.
	 */
	public void openDatabase(DBFileBackuper backuper) throws IOException, SQLiteException {
		File file = context.getDatabasePath(DB_NAME);
		// An existing file is always used as is. The script runs only when the file is missing and
		// restore returns false.
		if(!file.exists() && !backuper.restore(context))
			create(file);
		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		dbSelect = new DBSelect(db);
	}

	private void create(File file) throws IOException {
		// Statements split only where ";" ends a line, optionally followed by spaces, tabs or CR.
		// A semicolon inside a line stays in its statement, and the empty piece after the last one
		// is skipped below.
		String[] statements = readScript().split(";[ \t\r]*\n");
		file.getParentFile().mkdirs();
		boolean created = false;
		SQLiteDatabase newDb = SQLiteDatabase.openOrCreateDatabase(file, null);
		try {
			// One transaction makes the creation all or nothing.
			newDb.beginTransaction();
			try {
				for(String statement : statements) {
					if(statement.trim().length() > 0)
						newDb.execSQL(statement);
				}
				newDb.setTransactionSuccessful();
				created = true;
			} finally {
				newDb.endTransaction();
			}
		} finally {
			newDb.close();
			// On any failure the half-built file is deleted, so the next open tries again rather
			// than opening it. The exception still propagates.
			if(!created)
				SQLiteDatabase.deleteDatabase(file);
		}
	}

	private String readScript() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(CREATE_SCRIPT), "UTF-8"));
		try {
			StringBuilder script = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null) {
				// Only whole lines starting with "--" are dropped. A comment after code on the
				// same line is kept.
				if(!line.trim().startsWith("--"))
					script.append(line).append('\n');
			}
			return script.toString();
		} finally {
			reader.close();
		}
	}

	public boolean isDBOpen() {
		return db != null && db.isOpen();
	}

	public void close() {
		if(db != null)
			db.close();
	}

	/**
	 * Null until openDatabase has succeeded.
	 */
	public DBSelect getDBSelect() {
		return dbSelect;
	}
}
