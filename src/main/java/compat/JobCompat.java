/*
 * Thin static wrappers around single platform calls: two set JobInfo.Builder constraints on
 * battery and storage not being low, and one registers a non-exported broadcast receiver. The
 * builder methods exist from API 26, and RECEIVER_NOT_EXPORTED from API 33, so callers must be
 * running on those levels.
 */
package compat;

import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public final class JobCompat {
   public static void requireBatteryNotLow(JobInfo.Builder builder, boolean required) {
      builder.setRequiresBatteryNotLow(required);
   }

   /**
    * Registers with Context.RECEIVER_NOT_EXPORTED so only this app's own broadcasts reach the
    * receiver.
    */
   public static void registerPrivateReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
   }

   public static void requireStorageNotLow(JobInfo.Builder builder, boolean required) {
      builder.setRequiresStorageNotLow(required);
   }
}
