/*
 * Runs when a dialog button is pressed and restarts the given activity as BrowseCDSActivity if App
 * reports a logged-in user, or as CDSLauncher otherwise. Dialogs.createResetDialog uses it for its
 * OK button.
 */
package app.browse.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import app.util3.AppUtils;
import com.garsavia.App;
import com.garsavia.ui.BrowseCDSActivity;
import com.garsavia.ui.CDSLauncher;

public final class CdsRedirectListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppUtils.restartActivity(activity, App.instance.isLoggedIn() ? BrowseCDSActivity.class : CDSLauncher.class);
    }

    public CdsRedirectListener(FragmentActivity activity) {
        this.activity = activity;
    }
}
