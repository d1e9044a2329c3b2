/*
 * Thin wrappers over newer platform calls, each forwarding its arguments unchanged.
 */
package app.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Icon;

public final class PlatformCompat {
    /**
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; with a null receiver,
     * registerReceiver only returns the current sticky intent that matches the filter.
     */
    public static Intent registerReceiverCompat(Context c, BroadcastReceiver r, IntentFilter f) { return c.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED); }
    public static Intent registerFilterOnly(Context c, IntentFilter f) { return c.registerReceiver(null, f, Context.RECEIVER_NOT_EXPORTED); }
    public static Icon createAdaptiveIcon(Bitmap b) { return Icon.createWithAdaptiveBitmap(b); }
    /**
     * The started service must call startForeground shortly after it starts.
     */
    public static void startForegroundCompat(Context c, Intent i) { c.startForegroundService(i); }
    public static void clipOutRectCompat(Canvas c, RectF r) { c.clipOutRect(r); }
}
