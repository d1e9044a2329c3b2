/*
 * Holds a SQLiteOpenHelper for the "downloads.db" file at schema version 1. The constructor
 * creates the helper without keeping a reference, and the create and upgrade callbacks run no
 * statements.
 */
package com.garsavia.mediadownloader;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garsavia.App;

import app.log.ErrorLogger;

public final class DownloadDatabase extends ErrorLogger {
	public DownloadDatabase(App context) {
		new DownloadDatabaseHelper(context);
	}

	public static final class DownloadDatabaseHelper extends SQLiteOpenHelper {
		public DownloadDatabaseHelper(App context) {
			super(context, "downloads.db", null, 1);
		}

		@Override public void onCreate(SQLiteDatabase db) {
		}

		@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
