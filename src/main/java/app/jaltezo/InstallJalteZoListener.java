package app.jaltezo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The "yes" button of the offer to install the show tracker: opens the tracker's page in the app
 * store.
 */
public final class InstallJalteZoListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public InstallJalteZoListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.battlelancer.jaltezo")));
    }
}
