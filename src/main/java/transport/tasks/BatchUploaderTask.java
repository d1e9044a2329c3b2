package transport.tasks;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.Map;

/**
 * Critical section whose payload type depends on mode.
 */
public final class BatchUploaderTask implements SynchronizationGuard.CriticalSection {
  public final int mode;
  public final Uploader uploader;
  public final Object payload;

  public BatchUploaderTask(Uploader uploader, Object payload, int mode) {
    this.mode = mode;
    this.uploader = uploader;
    this.payload = payload;
  }

  @Override // com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
  public final Object execute() {
    // Mode 0 needs an Iterable payload and any other mode needs a Map; a mismatch only surfaces
    // here as ClassCastException.
    switch (this.mode) {
      case 0:
        return Uploader.g(this.uploader, (Iterable) this.payload);
      default:
        return Uploader.c(this.uploader, (Map) this.payload);
    }
  }
}
