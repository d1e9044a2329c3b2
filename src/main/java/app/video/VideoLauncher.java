/*
 * Starts playback of a clip either in the app's VideoPlayerActivity or in an external app through
 * ACTION_VIEW. It stops any running audio playback, builds the stream URL from the source found
 * for the quality, and chooses a player from the "videoPlayer" preference. On the external path,
 * the first launch shows a help dialog whose VideoHelpClickListener does the launch, and later
 * launches start directly. Both paths send analytics labelled with the quality of the source
 * found.
 */
package app.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.audioplayer.AudioPlayerService;
import com.garsavia.ui.video.VideoPlayerActivity;

import app.content.Clip;
import app.content.ContentUrl;
import app.content.Quality;

import app.util3.AnalyticsHelper;

public final class VideoLauncher {

    public static void playVideo(Activity activity, Clip item, Quality quality, String title) {
        // With no activity, nothing is stopped or launched.
        if (activity == null) return;

        AudioPlayerService audioPlayerService = AudioPlayerService.instance;
        if (audioPlayerService != null && audioPlayerService.player != null) {
            // Audio is stopped only when the service exists and holds a player, so the clip does
            // not play over it.
            audioPlayerService.stopPlayback();
        }

        boolean useInternalPlayer;
        ContentUrl source = item.findSource(quality, true);
        Uri uri = Uri.parse(App.instance.cdsClient.buildUrl(
                source.url).replace("MANIFEST", "MEDIA_ITEM"));
        if (title == null) title = item.title;

        // With no stored value the choice is "AUTO", which goes to the default branch.
        String videoPlayer = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("videoPlayer", "AUTO");

        switch (videoPlayer) {
            case "INTERNAL":
                useInternalPlayer = true;

                break;
            case "EXTERNAL":
                useInternalPlayer = false;
                break;
            default:
                // Transcoded streams use the internal player when seeking should be maximised
                // or when the stream is HLS; everything else goes to an external app
                if (source.transcoded) {
                    if (videoPlayer.equals("MAXIMISE_SEEKING")) {
                        useInternalPlayer = true;
                    } else {
                        // Example: with "AUTO" and a transcoded source of type
                        // application/vnd.apple.mpegurl, the internal player is used; any other
                        // MIME type goes external.
                        useInternalPlayer = source.getMimeType().equals(
                                "application/vnd.apple.mpegurl");
                    }
                } else {
                    useInternalPlayer = false;
                }
                break;
        }

        if (useInternalPlayer) {
            // The internal player gets the clip's id, title, live flag, duration, description,
            // subtitles URL, the transcoded flag and the MIME type as extras.
            Intent intent = new Intent(activity, VideoPlayerActivity.class)
                    .setData(uri)
                    .putExtra("id", item.id)
                    .putExtra("title", title)
                    .putExtra("live", item.live)
                    .putExtra("duration", item.duration)
                    .putExtra("transcoded", source.transcoded)
                    .putExtra("description", item.description)
                    .putExtra("subtitlesUrl", item.subtitlesUrl)
                    .putExtra("mimeType",
                            source.getMimeType());
            activity.startActivity(intent);
            // Unlike the external path, this launch is not wrapped in a catch for
            // ActivityNotFoundException.
            AnalyticsHelper.sendEvent("Video", "Play Video",
                    source.quality.name());
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/*");
            // Subtitles are passed as a one-element Uri array under "subs", and only when the clip
            // has a subtitles URL.
            if (item.subtitlesUrl != null) {
                String subsUrl = App.instance.cdsClient.buildUrl(item.subtitlesUrl);
                intent.putExtra("subs", new Uri[] { Uri.parse(subsUrl) });
            }
            intent.putExtra("title", title);

            Quality sourceQuality = source.quality;

            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(activity);
            // The flag defaults to false, so the first external launch shows the dialog;
            // VideoHelpClickListener sets it to true.
            if (!preferences.getBoolean("showVideoHelpDialog", false)) {
                DialogInterface.OnClickListener listener = new VideoHelpClickListener(
                        preferences, activity, intent, sourceQuality);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.info_video_playback_part_1)
                        + activity.getString(R.string.info_video_playback_part_2))
                        .setTitle(R.string.video_playback)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, listener);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                try {
                    // The analytics event is sent only if startActivity does not throw.
                    activity.startActivity(intent);
                    AnalyticsHelper.sendEvent("Video", "Play Video",
                            sourceQuality.name());
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.error_no_video_app, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }
}
