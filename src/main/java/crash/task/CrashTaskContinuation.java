package crash.task;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crashlytics.internal.common.Utils;

/**
 * One continuation class serves two behaviours chosen by mode. Mode 0 routes to Utils.a, and any
 * other value to Utils.b, each with the completion source.
 */
public final class CrashTaskContinuation implements Continuation {
   public final TaskCompletionSource completionSource;
   public final int mode;

   public CrashTaskContinuation(int mode, TaskCompletionSource completionSource) {
      this.mode = mode;
      this.completionSource = completionSource;
   }

   @Override
   public final Object then(Task task) {
      switch(this.mode) {
      case 0:
         return Utils.a(this.completionSource, task);
      default:
         return Utils.b(this.completionSource, task);
      }
   }
}
