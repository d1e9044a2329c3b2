/*
 * Click handler for the one-time video help dialog that VideoLauncher shows before an external
 * player launch. A click stores the "showVideoHelpDialog" flag, then starts the prepared intent
 * and sends a "Play Video" analytics event labelled with the quality name. If no app can handle
 * the intent, it shows a short toast instead.
 */
package app.video;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.garsavia.R;

import app.content.Quality;

import app.util3.AnalyticsHelper;

public final class VideoHelpClickListener implements DialogInterface.OnClickListener {

    public final SharedPreferences preferences;
    public final Context context;
    public final Intent intent;
    public final Quality quality;

    public VideoHelpClickListener(SharedPreferences preferences, Activity activity, Intent intent,
            Quality quality) {
        this.preferences = preferences;
        context = activity;
        this.intent = intent;
        this.quality = quality;
    }

    /**
     * The which argument is not read, so every button of the dialog runs the same steps.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The flag is stored before the launch, so the dialog is not shown again even when no
        // player app is found.
        preferences.edit().putBoolean("showVideoHelpDialog", true).apply();
        try {
            context.startActivity(intent);
            // This will only be reached once the video player accepts our intent
            AnalyticsHelper.sendEvent("Video", "Play Video",
                    quality.name());
        } catch (ActivityNotFoundException e) {
            // A failed launch raises no analytics event.
            Toast.makeText(context, R.string.error_no_video_app, Toast.LENGTH_SHORT).show();
        }
    }
}
