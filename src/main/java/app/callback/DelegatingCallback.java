package app.callback;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy;
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator;
import com.google.firebase.crashlytics.internal.common.Utils;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.concurrent.CountDownLatch;

/**
 * One class serving several callback interfaces. The type of target must match the call being
 * made, or the casts fail.
 */
public final class DelegatingCallback implements InputConnectionCompat.OnCommitContentListener, SynchronizationGuard.CriticalSection, Deferred.DeferredHandler, Continuation {
    // selects which call on the target is run
    public final int kind;
    public final Object target;

    public DelegatingCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * target must be a View here.
     */
    public final boolean a(InputContentInfoCompat inputContentInfoCompat, int i, Bundle bundle) {
        return InputConnectionCompat.a((View) this.target, inputContentInfoCompat, i, bundle);
    }


    @Override
    public final Object execute() {
        // Kind 1 cleans up the event store, 2 goes to Uploader.i and 3 loads client metrics. Any
        // other value goes to WorkInitializer.a.
        int i = this.kind;
        if (i == 1) {
            return ((EventStore) this.target).cleanUp();
        }
        if (i != 2) {
            return i != 3 ? WorkInitializer.a((WorkInitializer) this.target) : ((ClientHealthMetricsStore) this.target).loadClientMetrics();
        }
        return Uploader.i((Uploader) this.target);
    }

    @Override
    public final void handle(Provider provider) {
        // Ignores kind. target must be a CrashlyticsNativeComponentDeferredProxy.
        CrashlyticsNativeComponentDeferredProxy.a((CrashlyticsNativeComponentDeferredProxy) this.target, provider);
    }


    @Override
    public final Object then(Task task) {
        // Kind 6 needs a SessionReportingCoordinator target. Every other kind expects a
        // CountDownLatch.
        if (this.kind == 6) {
            return SessionReportingCoordinator.a((SessionReportingCoordinator) this.target, task);
        }
        return Utils.c((CountDownLatch) this.target, task);
    }

}
