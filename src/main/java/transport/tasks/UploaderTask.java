package transport.tasks;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/**
 * Critical section whose body is picked by mode; all three fields are fixed at construction.
 */
public final class UploaderTask implements SynchronizationGuard.CriticalSection {
  public final int mode;
  public final Uploader uploader;
  public final TransportContext context;

  public UploaderTask(Uploader uploader, TransportContext context, int i) {
    this.mode = i;
    this.uploader = uploader;
    this.context = context;
  }

  @Override // com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
  public final Object execute() {
    // Mode 0 calls b; every other value, negatives included, falls through to d.
    switch (this.mode) {
      case 0:
        return Uploader.b(this.uploader, this.context);
      default:
        return Uploader.d(this.uploader, this.context);
    }
  }
}
