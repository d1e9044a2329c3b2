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
    * Registers with flag 4 so the receiver is not exported and only this app's own broadcasts
    * reach it.
    */
   public static void registerPrivateReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
      // 4 = Context.RECEIVER_NOT_EXPORTED
      context.registerReceiver(receiver, filter, 4);
   }

   public static void requireStorageNotLow(JobInfo.Builder builder, boolean required) {
      builder.setRequiresStorageNotLow(required);
   }
}
