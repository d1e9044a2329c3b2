/*
 * Orders cache entries oldest first by their stored lastModified, so the cleanup worker deletes
 * from the front of the list.
 */
package com.garsavia.audioplayer;

import java.util.Comparator;

public final class LastModifiedComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {

        long lastModified1 = ((AudioCacheCleanupWorker.CacheFile) o1).lastModified;
        long lastModified2 = ((AudioCacheCleanupWorker.CacheFile) o2).lastModified;

        long difference = lastModified1 - lastModified2;
        // Returns the sign of the long difference rather than casting it to int, which could
        // truncate.
        return difference > 0 ? 1 : difference == 0 ? 0 : -1;

    }
}
