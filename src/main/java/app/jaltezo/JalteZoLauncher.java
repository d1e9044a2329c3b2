/*
 * Opens a show or episode in an external app through intents that Intents builds, and asks whether
 * to install that app when it is missing.
 */
package app.jaltezo;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import com.battlelancer.jaltezo.api.Intents;
import com.garsavia.R;

public final class JalteZoLauncher {
    /**
     * showId and episodeId must be decimal integers, or parseInt throws. A null episodeId opens the
     * show instead of an episode.
     */
    public static void openShowOrEpisode(FragmentActivity activity, String showId, String episodeId) {
        int showTvdbId = Integer.parseInt(showId);
        Intent intent = episodeId == null ? Intents.buildViewShowIntent(showTvdbId) : Intents.buildViewEpisodeIntent(showTvdbId, Integer.parseInt(episodeId));
        // resolveActivity with MATCH_DEFAULT_ONLY checks for a handling activity first, since
        // startActivity would otherwise throw ActivityNotFoundException; answering yes hands off
        // to InstallJalteZoListener.
        if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.jaltezo);
            builder.setMessage(R.string.jaltezo_not_installed);
            builder.setNegativeButton(R.string.no, null);
            builder.setPositiveButton(R.string.yes, new InstallJalteZoListener(activity));
            builder.create().show();
        } else { activity.startActivity(intent); }
    }
}
