/*
 * Removes cached files belonging to servers that are no longer configured. It reads the ids in
 * old_server_database_ids that are absent from servers and keeps those recorded more than 72 hours
 * ago. For each such id it deletes the id's folders under the image, thumbnail and Unrecognised
 * caches, then deletes the id's row. Finally it removes the legacy external-storage cache folder.
 * Query and row-delete failures are reported, and the run still reaches Result.success.
 */
package com.garsavia.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garsavia.App;

import app.log.ErrorLogger;
import app.db.ServerStore;
import app.util.Texts;
import app.util3.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ImageCacheCleanupWorker extends Worker {
	public ImageCacheCleanupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		ServerStore serverStore = App.instance.serverStore;
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		// An id recorded 80 hours ago is cleaned now. One recorded 10 hours ago is left for a
		// later run.
		c.add(Calendar.HOUR_OF_DAY, -72);
		Date dateBoundary = c.getTime();

		// Ids of databases whose server is gone, recorded before the boundary.
		ArrayList<String> databaseIds = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = serverStore.db.rawQuery(
					"SELECT * FROM old_server_database_ids WHERE database_id NOT IN (SELECT database_id FROM servers WHERE database_id IS NOT NULL);",
					null);
		} catch (SQLiteException exception) {
			ErrorLogger.report(exception);
		}
		// A failed query leaves cursor null, and the run goes straight to the legacy folder
		// cleanup.
		if (cursor != null) {
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					if (ErrorLogger.getDate(cursor, "date").before(dateBoundary)) {
						databaseIds.add(cursor.getString(cursor.getColumnIndex("database_id")));
					}
				}
			}
			cursor.close();
		}

		for (String id : databaseIds) {
			String idFolder = Texts.concatTwo(id, "/");
			// images, thumbs, etc.
			AppUtils.deleteRecursively(
					new File(ErrorLogger.getCacheDir("ImageCache"), idFolder));
			AppUtils.deleteRecursively(
					new File(ErrorLogger.getCacheDir("ThumbnailCache"), idFolder));
			AppUtils.deleteRecursively(new File(ErrorLogger.getRootCacheDir(), Texts.concatThree(
					"Unrecognised/", id, "/")));

			// Removing the row keeps later runs from matching this id again.
			try {
				serverStore.db.delete("old_server_database_ids", "database_id = ?", new String[]{id});
			} catch (SQLiteException exception) {
				ErrorLogger.report(exception);
			}
		}

		// Removes the pre-SDK 30 cache directory on external storage.
		File cacheDir = new File(Environment.getExternalStorageDirectory(), "GarsaVia");
		if (cacheDir.exists()) {
			try {
				AppUtils.deleteRecursively(cacheDir);
			} catch (Exception exception) {
				Log.e("CacheUtils", "[purgePreSDK30CacheDirs] Failed to delete", exception);
				ErrorLogger.report(exception);
			}
		}

		return Result.success();
	}
}
