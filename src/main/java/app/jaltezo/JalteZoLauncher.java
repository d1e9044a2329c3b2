package app.jaltezo;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import com.battlelancer.jaltezo.api.Intents;
import com.garsavia.R;

public final class JalteZoLauncher {
    /**
     * s and e must be decimal integers, or parseInt throws. A null e opens the show instead of an
     * episode.
     */
    public static void openShowOrEpisode(FragmentActivity a, String s, String e) {
        int i = Integer.parseInt(s);
        Intent intent = e == null ? Intents.buildViewShowIntent(i) : Intents.buildViewEpisodeIntent(i, Integer.parseInt(e));
        // If no activity can handle the intent, the user is offered an install instead of a crash.
        if (a.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            AlertDialog.Builder b = new AlertDialog.Builder(a);
            b.setTitle(R.string.jaltezo);
            b.setMessage(R.string.jaltezo_not_installed);
            b.setNegativeButton(R.string.no, null);
            b.setPositiveButton(R.string.yes, new InstallJalteZoListener(a));
            b.create().show();
        } else { a.startActivity(intent); }
    }
}
