/*
 * When the dialog button is pressed, switches Request to the chosen device profile and records the
 * resulting mode as analytics dimension 5 and as an error-log key. It then logs out, deletes the
 * cached responses and restarts the activity at CDSLauncher.
 */
package app.browse.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.content.Request;
import app.log.ErrorLogger;
import app.util.Texts;
import app.util3.AnalyticsHelper;
import app.util3.AppUtils;
import com.garsavia.App;
import com.garsavia.ui.CDSLauncher;

import java.io.File;

public final class ResetCacheListener implements DialogInterface.OnClickListener {

    public final String deviceProfile;

    public final Activity context;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Request.setDeviceProfile(deviceProfile);
        String mode = Texts.productNameStrict(Request.defaultMode);
        AnalyticsHelper.setCustomDimension(5, mode);
        ErrorLogger.logKeyValue("Profile", mode);
        App.instance.logout();
        // Deleting the ResponseCache directory under the cache dir means no stored response is
        // served once browsing starts again.
        AppUtils.deleteRecursively(new File(context.getCacheDir(), "ResponseCache"));
        AppUtils.restartActivity(context, CDSLauncher.class);
    }

    public ResetCacheListener(FragmentActivity activity, String deviceProfile) {
        this.deviceProfile = deviceProfile;
        this.context = activity;
    }
}
