/*
 * Shows movie details on top of the shared video details screen. getExtraInfo finds a movie record
 * from an online id of kind 2, then kind 1, and failing both by title search, then adds a rating
 * looked up by IMDb id. onDetailsLoaded fills the cover, backdrop, rating, cast, directors and
 * tagline, and reveals the trailer and IMDb menu items. The menu may be built before or after
 * details load, so menu creation and onDetailsLoaded both check the trailer URL and id before
 * showing those items.
 */
package app.browse;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import app.browse.dialog.AccessGroupFormatter;
import app.content.Clip;
import app.log.ErrorLogger;
import artwork.ArtworkTransform;
import metadata.ExtraInfo;
import metadata.MovieRecord;
import app.util3.AppUtils;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.audioplayer.AudioPlayerService;
import com.garsavia.ui.video.VideoDetailsFragment;
import com.squareup.picasso.Callback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieDetailsFragment extends VideoDetailsFragment {

    /**
     * Copied from the movie record in onDetailsLoaded; both menu creation and item handling read
     * these.
     */
    public String imdbId;
    public String trailerUrl;
    public TextView ratingView;
    public RatingBar ratingBar;
    public TextView actorsView;
    public LinearLayout actorsLayout;
    public TextView directorsView;
    public LinearLayout directorsLayout;
    public TextView taglineView;
    public MenuItem trailerMenuItem;
    public MenuItem imdbMenuItem;
	
	public MovieDetailsFragment() {
		viewType = 1;
	}

	@Override
	public final ExtraInfo getExtraInfo() {

        MovieRecord rec = null;
        Clip.Subtitle sub = video.findOnlineId(2);
        if(sub!=null) {
            rec = ErrorLogger.fetchMovie(sub.id);
        } else {
            sub = video.findOnlineId(1);
            if(sub!=null) {
                rec = ErrorLogger.fetchMovie(sub.id);
            }else if(!video.id.startsWith("V_F")){

                // The year from the clip is used to pick among several search results; it is null
                // when the clip has no known year.
                Integer year = video.getYear().isEmpty() ? null : Integer.valueOf(video.getYear());
                // Hyphens are removed before encoding, so "Spider-Man 2" becomes "SpiderMan 2" and
                // then "SpiderMan+2"; if encoding fails, spaces become "%20" instead.
                String searchStr = video.title.replace("-","");
                try {
                    searchStr = URLEncoder.encode(searchStr, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    searchStr = searchStr.replaceAll(" ", "%20");
                }
                String id = null;
                if(ErrorLogger.isOnline()) {
                    // The search base URL comes from the "movieDbBaseUrl" preference, falling back
                    // to the built-in default.
                    String url = PreferenceManager.getDefaultSharedPreferences(App.context).getString("movieDbBaseUrl", "http://api.themoviedb.org") + "/3/search/movie?query="+searchStr+"&api_key=YOUR_TMDB_API_KEY";
                    JSONObject results = ErrorLogger.getJson(url);

                    if(results!=null) {
                        JSONArray candidates = null;
                        try {
                            candidates = results.getJSONArray("results");

                            int numberOfRecords = candidates.length();
                            // One result is taken as is; with several results and no year, the
                            // first result is taken.
                            if (numberOfRecords == 1 || (numberOfRecords > 1 && year == null)) {
                                id = candidates.getJSONObject(0).getString("id");
                            } else if(numberOfRecords>1){

                                // With year 2010 and results dated 2012 then 2009, the 2012 one
                                // falls outside 2009..2011 and the 2009 one is chosen. A result
                                // with no release date stops the scan and picks the first result;
                                // if no year fits, id stays null.
                                for(int i = 0; i< numberOfRecords; i++) {
                                    JSONObject source = candidates.getJSONObject(i);
                                    String date = source.optString("release_date");
                                    if(date!=null && !date.trim().equals("")) {
                                        // The first four characters of the release date are read
                                        // as the year.
                                        int movieYear = Integer.parseInt(date.substring(0,4));
                                        if(movieYear >= year-1 && movieYear <= year+1){
                                            id = source.getString("id");
                                            break;
                                        }
                                    } else {
                                        id = candidates.getJSONObject(0).getString("id");
                                        break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.w("TMDBApi", "[searchMovie] Error parsing search results for : " +searchStr, e);
                        } catch(ArrayIndexOutOfBoundsException e) {
                            Log.w("TMDBApi", "[searchMovie] Error parsing search results for : " +searchStr, e);
                        }
                    }
                }
                if(id==null) return null; //early bail out as can't find online

                rec = ErrorLogger.fetchMovie(id);
            }
        }

        if(rec!=null) {
            // The rating is looked up by the record's IMDb id and is stored on the record before
            // it is returned.
            rec.imdbRating = ErrorLogger.fetchRating(rec.imdbId);
        }
        return rec;
	}

    @Override
    public final void onDetailsLoaded() {
        MovieRecord movie = (MovieRecord) video.extraInfo;

        // The cover goes into the full-size view; the thumbnail is hidden only after it loads.
        if(movie.coverUrl!=null) {
            App.instance.imageLoader.loadRemote(movie.coverUrl).noFade().into(fullSizeView, new Callback() {
                @Override
                public void onSuccess() {
                    thumbnailView.setVisibility(View.GONE);
                    fullSizeView.setVisibility(View.VISIBLE);
                    ((View) fullSizeView.getParent()).setBackgroundDrawable(null);
                    openFullScreenOnClick(movie.coverUrl);
                }

                public void onError() {
                }
            });
        }

        if(movie.backdropUrl!=null) {
            App.instance.imageLoader.loadRemote(movie.backdropUrl).centerInside()
                    .fit().transform(new ArtworkTransform()).into(backgroundView);
        }

        // A rating of zero or less keeps the bar and text hidden as set in onCreateView.
        if(movie.imdbRating>0 && ratingBar!=null) {

            float value = (float) movie.imdbRating;
            ratingBar.setRating(value);
            ratingBar.setVisibility(View.VISIBLE);
            if(ratingView!=null) {
                ratingView.setText(Float.toString(value));
                ratingView.setVisibility(View.VISIBLE);
            }
        }

        // Each text is shown or its row hidden depending on whether the value is present.
        AccessGroupFormatter.showTextOrHide(actorsView, actorsLayout, movie.actors);
        AccessGroupFormatter.showTextOrHide(directorsView, directorsLayout, movie.directors);
        AccessGroupFormatter.showTextOrHide(taglineView, null, movie.tagline);

        trailerUrl = movie.trailerUrl;
        // The trailer item is shown only for a non-blank URL and only if the menu has already been
        // created.
        if(trailerUrl!=null && !trailerUrl.trim().equals("")) {
            if(trailerMenuItem!=null) trailerMenuItem.setVisible(true);
        }
        imdbId = movie.imdbId;
        if(imdbId!=null && !imdbId.trim().equals("")) {
            if(imdbMenuItem!=null) imdbMenuItem.setVisible(true);
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Ids 200 and 300 are the ones onOptionsItemSelected checks.
        menu.add(Menu.NONE, 200, Menu.NONE, getString(R.string.trailer));
        trailerMenuItem = menu.findItem(200);
        MenuItemCompat.setShowAsAction(trailerMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        trailerMenuItem.setIcon(R.drawable.ic_action_youtube);
        // trailerUrl is still null until onDetailsLoaded runs, so on a first build the item starts
        // hidden.
        if(trailerUrl==null) trailerMenuItem.setVisible(false);

        menu.add(Menu.NONE, 300, Menu.NONE, getString(R.string.imdb));
        imdbMenuItem = menu.findItem(300);
        MenuItemCompat.setShowAsAction(imdbMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        if(imdbId==null) imdbMenuItem.setVisible(false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflateViews(inflater, container, R.layout.details_video_movie);

        ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
        // Rating views start hidden and are shown only when a positive rating arrives.
        ratingBar.setVisibility(View.GONE);
        ratingView = (TextView) v.findViewById(R.id.textViewRating);
        if(ratingView!=null) ratingView.setVisibility(View.GONE);

        actorsView = (TextView) v.findViewById(R.id.textViewActors);
        actorsLayout = (LinearLayout) v.findViewById(R.id.layoutActors);
        actorsLayout.setVisibility(View.GONE);
        directorsView = (TextView) v.findViewById(R.id.textViewDirectors);
        directorsLayout = (LinearLayout) v.findViewById(R.id.layoutDirectors);
        directorsLayout.setVisibility(View.GONE);
        taglineView = (TextView) v.findViewById(R.id.textViewTagline);

        return v;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Once the activity is gone the selection is consumed without any action.
        if(isActivityGone()) return true;
        if (item.getItemId() == 200) {
            // Trailer: stop audio playback, then open the trailer in a browser
            if(AudioPlayerService.instance!=null && AudioPlayerService.instance.player!=null)
                AudioPlayerService.instance.stopPlayback();

            if(trailerUrl!=null && !trailerUrl.trim().equals("")) {
                Intent intentBrowser = new Intent();
                intentBrowser.setAction(Intent.ACTION_VIEW);
                // The browser opens as a new task, clearing whatever task that intent would
                // otherwise join.
                intentBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intentBrowser.setData(Uri.parse(trailerUrl));
                try {
                    startActivity(intentBrowser);
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(getActivity(), R.string.error_no_web_browser, Toast.LENGTH_SHORT).show();
                }
            }
        } else if(item.getItemId() == 300) {
            // IMDB
            AppUtils.openImdbTitle(getActivity(), imdbId);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onDestroy() {
        // Clearing the references makes a later onDetailsLoaded skip showing the items.
        imdbMenuItem = null;
        trailerMenuItem = null;
        super.onDestroy();
    }
}
