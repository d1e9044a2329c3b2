package transport.tasks;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy;
import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

/**
 * Two unrelated callers share these untyped fields. The constructor used decides whether execute
 * or handle may be called, since each method casts the fields to its own types.
 */
public final class DeferredUploadTask implements SynchronizationGuard.CriticalSection, Deferred.DeferredHandler {
    public final Object first;
    public final Object second;
    public final Object third;
    public final long timestamp;

    public DeferredUploadTask(Uploader first, Iterable second, TransportContext third, long timestamp) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.timestamp = timestamp;
    }

    /**
     * Argument order differs from the other constructor: timestamp comes before third.
     */
    public DeferredUploadTask(String first, String second, long timestamp, StaticSessionData third) {
        this.first = first;
        this.second = second;
        this.timestamp = timestamp;
        this.third = third;
    }

    @Override
    public final Object execute() {
        // Throws ClassCastException if the object was built with the String constructor.
        return Uploader.e((Uploader) this.first, (Iterable) this.second, (TransportContext) this.third, this.timestamp);
    }

    @Override
    public final void handle(Provider provider) {
        CrashlyticsNativeComponentDeferredProxy.b((String) this.first, (String) this.second, this.timestamp, (StaticSessionData) this.third, provider);
    }
}
