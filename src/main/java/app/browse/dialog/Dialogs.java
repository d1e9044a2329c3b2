/*
 * Builds three AlertDialogs and returns each one created but not shown: a playback-quality chooser
 * over a clip's sources, a details view for a movie, and a notice that settings need a reset. Each
 * method inflates or configures its views, then wires in a listener from this package where the
 * dialog needs to act. The quality chooser's rows and its click handler share video.sources, so
 * both see the sources in the same order.
 */
package app.browse.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.content.Clip;
import app.content.ContentUrl;
import app.content.Movie;
import app.content.Quality;
import com.garsavia.App;
import com.garsavia.R;

public final class Dialogs {

    public static AlertDialog createQualityDialog(FragmentActivity activity, Clip video, String title) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_choose_playback_quality, null);
        ListView list = (ListView) dialogView.findViewById(android.R.id.list);
        list.setAdapter(new PlaybackQualityAdapter(activity, video.sources, activity));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setTitle(R.string.choose_playback_quality);
        // The dialog is created before the item listener is attached because QualityChoiceListener
        // keeps a reference to it and dismisses it when a row is tapped.
        AlertDialog dialog = builder.create();
        list.setOnItemClickListener(new QualityChoiceListener(dialog, activity, video, title));
        return dialog;
    }

    public static AlertDialog createDetailsDialog(Activity activity, Movie movie) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_details_image, null);
        ImageView image = (ImageView) dialogView.findViewById(R.id.imageViewThumbnail);
        App.instance.imageLoader.loadUrl(movie.thumbnailUrl).into(image);
        // The original-quality source supplies both the resolution text and the address shown
        // below.
        ContentUrl original = movie.findSource(Quality.ORIGINAL, true);
        TextView tv = (TextView) dialogView.findViewById(R.id.textViewResolution);
        tv.setText(original.resolution);
        tv = (TextView) dialogView.findViewById(R.id.textViewDate);
        tv.setText(movie.releaseDate);
        tv = (TextView) dialogView.findViewById(R.id.textViewOriginalUrl);
        // cdsClient turns the source's url into a full address, and Linkify then makes any web URL
        // in the text view tappable.
        tv.setText(App.instance.cdsClient.buildUrl(original.url));
        Linkify.addLinks(tv, Linkify.WEB_URLS);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setTitle(movie.title);
        return builder.create();
    }

    public static AlertDialog createResetDialog(FragmentActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog is cancelable, so the back key closes it without redirecting; only the OK
        // button runs CdsRedirectListener.
        builder.setMessage(R.string.settings_reset_required).setTitle(null).setCancelable(true).setPositiveButton(R.string.ok, new CdsRedirectListener(activity));
        return builder.create();
    }
}
