/*
 * Trims the on-disk audio cache as a background WorkManager job. doWork checks storage permission
 * and a 15-minute throttle kept in the default SharedPreferences. It then has scanFiles collect
 * every cached file into the shared entries list. If the total exceeds the configured limit, it
 * deletes the oldest files until the total is at most 90% of that limit, sparing files whose path
 * contains the current or next queued track's path. entries must be reset before scanFiles runs,
 * because scanFiles only appends to it.
 */
package com.garsavia.audioplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garsavia.App;

import app.content.Episode2;
import app.util3.AppUtils;
import app.log.ErrorLogger;
import app.audio.cache.PlaybackQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class AudioCacheCleanupWorker extends Worker {

    /**
     * Stays null until a run passes the throttle and limit checks, is filled by scanFiles, and may
     * be replaced by the filtered list of deletable files.
     */
    public ArrayList<CacheFile> entries = null;

    public AudioCacheCleanupWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public final Result doWork() {
        if (!AppUtils.hasStoragePermission(getApplicationContext()))
            return Result.failure();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long lastCleanup = preferences.getLong("audioPlayerCacheLastCleanup", 0);
        // Cleans only if the last run is more than 900,000 ms (15 minutes) old; otherwise the job
        // reports failure and leaves the cache untouched.
        if (lastCleanup < new Date().getTime() - 1000 * 60 * 15) {
            File root = ErrorLogger.getAudioCacheDirectory();
            if (!root.exists()) {
                // A missing cache directory still records the run time, so the throttle applies to
                // it too.
                preferences.edit().putLong("audioPlayerCacheLastCleanup", new Date().getTime()).apply();
                return Result.success();
            }

            // Get size limit
            long sizeLimitMiB = App.appFlag ?
                    128 :
                    Long.parseLong(preferences.getString("audioPlayerCacheSize", "1024"));
            // A setting of -1 means no limit, so the run is recorded and scanning is skipped.
            if (sizeLimitMiB == -1) {
                preferences.edit().putLong("audioPlayerCacheLastCleanup", new Date().getTime()).apply();
                return Result.success();
            }

            // Scan cache files
            entries = new ArrayList<>();
            long sizeBytes = scanFiles(root);
            // Worked example: the default 1024 MiB gives 1,073,741,824 bytes, computed in long
            // because sizeLimitMiB is long.
            long sizeLimitBytes = sizeLimitMiB * 1024 * 1024;
            if (sizeBytes > sizeLimitBytes) {
                // Limit to 90% of the set limit
                sizeLimitBytes *= 90;
                sizeLimitBytes /= 100;

                // Sort by last modified
                Collections.sort(entries, new LastModifiedComparator());

                // The current and next episodes are kept whatever the number of cache files.
                if (!entries.isEmpty()) {
                    // Keep the files of the current and next episodes
                    ArrayList<CacheFile> deletable = new ArrayList<>(entries.size());
                    PlaybackQueue queue = App.instance.getPlaybackQueue();
                    Episode2 current = queue.getCurrentTrack();
                    Episode2 next = queue.getNextTrack();
                    String currentPath = null;
                    String nextPath = null;
                    if (current != null)
                        currentPath = current.getPath();
                    if (next != null)
                        nextPath = next.getPath();
                    // Filters only when a track exists; a file is spared when its absolute path
                    // merely contains the track path, so one track can protect several files.
                    if (current != null || next != null) {
                        for (CacheFile entry : entries) {
                            if (nextPath != null && entry.file.getAbsolutePath().contains(nextPath))
                                continue;
                            if (currentPath != null && entry.file.getAbsolutePath().contains(currentPath))
                                continue;
                            deletable.add(entry);
                        }
                        entries = deletable;
                    }
                }

                // Delete oldest files until we are down to the limit
                for (CacheFile entry : entries) {
                    // The list is oldest first, so deletion stops at the target with the newest
                    // files left in place.
                    if (sizeBytes <= sizeLimitBytes)
                        break;
                    // Only successful deletes lower the running total; a failed delete moves on to
                    // the next, newer file.
                    if (entry.file.delete()) {
                        sizeBytes -= entry.size;
                    }
                }

                // Remove empty directories
                AppUtils.deleteEmptyDirectories(root);
            }

            Date lastCleanupDate = new Date();
            preferences.edit().putLong("audioPlayerCacheLastCleanup", lastCleanupDate.getTime()).apply();
            return Result.success();
        } else {
            return Result.failure();
        }
    }

    /**
     * Recursively sums file sizes under directory and appends each non-directory file to entries.
     * A null listFiles result (unreadable, or not a directory) counts as 0 bytes. Directories are
     * never added, so only files can later be deleted.
     */
    public final long scanFiles(@NonNull File directory) {
        File[] files = directory.listFiles();
        if (files == null)
            return 0;
        long sizeBytes = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                sizeBytes += scanFiles(files[i]);
            } else {
                long fileSize = files[i].length();
                entries.add(new CacheFile(files[i], fileSize));
                sizeBytes += fileSize;
            }
        }
        return sizeBytes;
    }

    public static final class CacheFile {

        public File file;
        public long size;
        public long lastModified;

        public CacheFile(File file, long size) {
            this.file = file;
            this.size = size;
            // The modification time is read once here, so sorting compares fixed values.
            this.lastModified = file.lastModified();
        }
    }
}
