/*
 * Stores cached response rows in an SQLite database named response_cache.db inside a
 * "ResponseCache" folder of the app cache directory. The database is opened lazily: remove calls
 * open when ready is false, and close clears ready so the next access opens it again. A disk I/O
 * error during a delete closes the helper, and other SQLite errors go to the inherited
 * logException. Each row is keyed by object id, database id, access id and part number, so one
 * response can be stored as several numbered parts.
 */
package app.cache2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

import app.log.ErrorLogger;

public final class PersistentResponseCache extends ErrorLogger {

    public final File cacheDir;
    public ResponseDatabaseHelper dbHelper;
    public SQLiteDatabase database;
    /**
     * True only between open and close, while database holds a writable handle from dbHelper.
     */
    public boolean ready = false;

    public PersistentResponseCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "ResponseCache");
        // The folder is created before the helper is built because the database path points inside
        // it.
        cacheDir.mkdirs();
        dbHelper = new ResponseDatabaseHelper(context, cacheDir);
    }

    /**
     * Closes the database helper and marks the cache as not ready,
     * so the next access opens it again.
     */
    public synchronized void close() {
        dbHelper.close();
        ready = false;
    }

    /**
     * Removes all cached responses that belong to the given database id.
     *
     * @param responseId The database id whose responses will be removed
     */
    public void remove(String responseId) {
        if (responseId == null) return;

        // Opens on first use.
        if (!ready) open();
        try {
            // Deletes every part of every object stored under this database id.
            database.delete("responses", "database_id = ?",
                    new String[] { responseId });
        } catch (SQLiteDiskIOException e) {
            // After a disk I/O failure the helper is closed, so the next remove reopens the
            // database instead of reusing the failed handle.
            Log.w("PersistentResponseCache", e);
            close();
        } catch (SQLiteException e) {
            logException(e);
        }
    }

    public synchronized void open() {
        // Created again here so the database path has a parent even if the cache folder was
        // removed after construction.
        cacheDir.mkdirs();
        database = dbHelper.getWritableDatabase();
        ready = true;
    }

    public static final class ResponseDatabaseHelper extends SQLiteOpenHelper {

        public ResponseDatabaseHelper(Context context, File cacheDir) {
            // Schema version 6; an existing database with a lower version goes through onUpgrade.
            super(context, cacheDir + "/response_cache.db", null, 6);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The primary key spans the three ids and part_number, so each part of a response is a
            // separate row.
            db.execSQL("CREATE TABLE responses(object_id TEXT NOT NULL, "
                    + "database_id TEXT NOT NULL, "
                    + "access_id TEXT NOT NULL, "
                    + "cache_id TEXT, "
                    + "json TEXT, "
                    + "parts INTEGER NOT NULL, "
                    + "part_number INTEGER NOT NULL, "
                    + "container_type TEXT NOT NULL, "
                    + "PRIMARY KEY "
                    + "(object_id, "
                    + "database_id, "
                    + "access_id,"
                    + "part_number));");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops the table and all cached rows, whatever the old version was, then
            // recreates the same schema as onCreate.
            db.execSQL("DROP TABLE IF EXISTS responses");
            db.execSQL("CREATE TABLE responses(object_id TEXT NOT NULL, "
                    + "database_id TEXT NOT NULL, "
                    + "access_id TEXT NOT NULL, "
                    + "cache_id TEXT, "
                    + "json TEXT, "
                    + "parts INTEGER NOT NULL, "
                    + "part_number INTEGER NOT NULL, "
                    + "container_type TEXT NOT NULL, "
                    + "PRIMARY KEY "
                    + "(object_id, "
                    + "database_id, "
                    + "access_id,"
                    + "part_number));");
        }

        @Override
        public void onOpen(SQLiteDatabase database) {
            super.onOpen(database);
        }
    }
}
