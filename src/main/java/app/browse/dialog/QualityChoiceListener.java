package app.browse.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import app.content.Clip;
import app.content.ContentUrl;
import app.video.VideoLauncher;

/**
 * Handles a tap in the quality list by closing the dialog and playing the chosen source.
 */
public final class QualityChoiceListener implements AdapterView.OnItemClickListener {

    public final AlertDialog dialog;

    public final Activity activity;

    public final Clip video;

    public final String title;

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.dismiss();
        // The tapped position indexes video.sources directly, so the list must show the sources in
        // the same order with no extra rows.
        VideoLauncher.playVideo(activity, video, ((ContentUrl) video.sources.get(position)).quality, title);
    }

    public QualityChoiceListener(AlertDialog dialog, FragmentActivity activity, Clip video, String title) {
        this.dialog = dialog;
        this.activity = activity;
        this.video = video;
        this.title = title;
    }
}
