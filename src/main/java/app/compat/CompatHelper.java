/*
 * Wraps two platform calls: reading the process exit records kept by an ActivityManager, and
 * building an adaptive icon from a content URI.
 */
package app.compat;

import android.app.ActivityManager;
import android.graphics.drawable.Icon;
import android.net.Uri;

import java.util.List;

public final class CompatHelper {

    public static List historicalExitReasons(ActivityManager actMng) {
        return actMng.getHistoricalProcessExitReasons(null, 0, 0);
    }

    public static Icon adaptiveIconFromUri(Uri uri) {
        return Icon.createWithAdaptiveBitmapContentUri(uri);
    }
}
