package crashlytics.version;

import android.content.Context;

import com.google.android.datatransport.Transformer;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.firebase.crashlytics.internal.send.DataTransportCrashlyticsReportSender;
import com.google.firebase.platforminfo.LibraryVersionComponent;

/**
 * One class serves several extractors, selected by index. The object passed to a() must be a
 * Context.
 */
public final class VersionTransformer implements LibraryVersionComponent.VersionExtractor, Transformer {
    public final int index;

    public VersionTransformer(int i) {
        this.index = i;
    }

    @Override
    public final String a(Object obj) {
        switch (this.index) {
            case 0:
                return FirebaseCommonRegistrar.b((Context) obj);
            case 1:
                return FirebaseCommonRegistrar.c((Context) obj);
            case 2:
                return FirebaseCommonRegistrar.d((Context) obj);
            // Any index outside 0 to 2 falls through to this branch.
            default:
                return FirebaseCommonRegistrar.a((Context) obj);
        }
    }

    @Override
    public final Object apply(Object obj) {
        return DataTransportCrashlyticsReportSender.a((CrashlyticsReport) obj);
    }
}
