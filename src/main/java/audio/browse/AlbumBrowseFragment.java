/*
 * Shows an album-style listing: a header that sums up the tracks (cover, track count with total
 * duration, year or year range, genres, title) above the list of tracks. onCreate sets albumMode
 * from the content id, and onCreateView decides where the header lives for the current orientation
 * and screen size and looks up its views. showContent then fills the header from the loaded
 * response and creates or refreshes the adapter. It needs both the header views from onCreateView
 * and a loaded response, and returns early while response or listView is still null.
 */
package audio.browse;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.browse.dialog.MediaArrayAdapter;
import app.content.BrowseNode;
import app.content.Episode2;
import app.content.Media;

import app.util.Texts;

import com.garsavia.App;
import com.garsavia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AlbumBrowseFragment extends BaseBrowseFragment {

    public View headerView;
    public TextView countView;
    public TextView yearView;
    public TextView genreView;
    public ImageView thumbnail;

    public TextView titleView;

    // True when the content id denotes an album
    public boolean albumMode;

    @Override
    public final void showContent() {
        // Data can arrive before the view exists, or the view can be built before the data, so the
        // later of the two calls does the work.
        if (response == null || listView == null) {
            return;
        }

        updateStatusViews();

        // The header is built from the first track, so with no children it is hidden rather than
        // filled.
        if (!response.children.isEmpty()) {
            headerView.setVisibility(View.VISIBLE);

            if (albumMode) {
                // The sort happens in place on response.children, so both the first track picked
                // below and the adapter's row order follow title order.
                Collections.sort(response.children, new TitleComparator());
            }

            // Every child is cast to Episode2 here and below, so this listing expects tracks only;
            // the first track supplies the cover and the starting year.
            Episode2 track = (Episode2)response.children.get(0);

            if (track.thumbnailUrl != null) {
                App.instance.imageLoader
                        .loadUrl(track.thumbnailUrl)
                        .fit()
                        .centerInside()
                        .into(thumbnail);
            }
            else {
                // With no cover URL, the themed blank audio thumbnail is shown, and the TypedArray
                // is recycled once its drawable has been read.
                TypedArray array = getActivity().obtainStyledAttributes(new int[] {R.attr.blankThumbnailAudio});
                Drawable d = array.getDrawable(0);
                thumbnail.setImageDrawable(d);
                array.recycle();
            }

            String year;
            String genre;
            int totalLength = 0;
            int size = response.children.size();

            if (albumMode) {
                year = track.getYear();
                String firstYear = year;
                String lastYear = year;

                HashMap<String, Boolean> genres = new HashMap<>();
                for (BrowseNode child : response.children) {
                    Episode2 e = (Episode2)child;

                    totalLength += e.duration;

                    String trackYear = e.getYear();
                    // Years are compared as strings, which orders four-digit years numerically.
                    // firstYear never exceeds lastYear, so a year can widen only one end. Example:
                    // "1999", "2001", "2000" leave 1999 and 2001.
                    if (trackYear.compareTo(firstYear) < 0) {
                        firstYear = trackYear;
                    }
                    else if (trackYear.compareTo(lastYear) > 0) {
                        lastYear = trackYear;
                    }

                    for (Object name : e.genres) {
                        // The HashMap works as a set, so a genre shared by several tracks is
                        // listed once and "Unknown" is left out; the keySet order is not sorted.
                        if (!name.equals("Unknown")) {
                            genres.put((String) name, Boolean.TRUE);
                        }
                    }
                }

                // Format year
                if (!firstYear.equals(lastYear)) {
                    // Only differing ends become a range, e.g. "1999" and "2001" give "1999-2001";
                    // equal ends keep the single year.
                    year = Texts.concatThree(firstYear, "-", lastYear);
                }

                // Format genre
                ArrayList<String> genreList = new ArrayList<>(genres.keySet());
                genre = Media.joinNames(genreList);
            }
            else {
                // Outside album mode the duration still sums every track, but year and genres come
                // from the first track alone.
                for (BrowseNode child : response.children) {
                    totalLength += ((Episode2)child).duration;
                }

                // Format year
                year = track.getYear();

                // Format genre
                genre = Media.joinNames(track.genres);
            }

            String duration = Media.formatDuration(totalLength);
            // size picks the plural form and is also passed as the format argument; the summed
            // duration follows in parentheses.
            String trackText = getResources().getQuantityString(R.plurals.tracks, size, size);
            countView.setText(trackText + " (" + duration + ")");

            yearView.setText(year);
            genreView.setText(genre);

            // titleView is null when the chosen header has no textViewTitle.
            if (titleView != null) {
                titleView.setText(response.title);
            }
        }
        else {
            headerView.setVisibility(View.GONE);
        }

        // The adapter is built only once; later calls point it at the new children and notify it,
        // so the list keeps the same adapter instance.
        if (adapter == null) {
            adapter = createAdapter();

            if (listView instanceof ListView) {
                ((ListView)listView).setAdapter(adapter);
            }
            else if (listView instanceof GridView) {
                ((GridView)listView).setAdapter(adapter);
            }
        }
        else {
            adapter.items = response.children;
            adapter.notifyDataSetChanged();
        }

        // This override does not call super.showContent, so it refreshes the menu items itself.
        updateMenuItems();
    }

    @Override
    public final MediaArrayAdapter<BrowseNode> createAdapter() {
        // Rows are numbered by position only in album mode.
        return new TrackAdapter(getActivity(), response.children, albumMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either content-id suffix turns album mode on, which controls sorting, header aggregation
        // and row numbering.
        albumMode = contentId.endsWith("^A_A_AS_VIRTUAL") || contentId.endsWith("^A_A_AS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.browse_album, container, false);
        listView = (ListView) contentView.findViewById(android.R.id.list);

        // In portrait on a small screen, the header scrolls as a non-selectable first list row.
        // offset grows by one so that click and menu positions map back to child indexes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!getResources().getBoolean(R.bool.large_screen)) {
                headerView = View.inflate(getActivity(), R.layout.browse_album_header, null);
                ((ListView)listView).addHeaderView(headerView, null, false);
                offset++;
            }
            else {
                // In portrait on a large screen, the header is inflated from a stub in the layout
                // and its background is removed.
                ViewStub viewStub = (ViewStub) contentView.findViewById(R.id.viewStubHeader);
                headerView = viewStub.inflate();
                headerView.setBackgroundDrawable(null);
            }
        }
        else {
            headerView = contentView.findViewById(R.id.layoutHeader);
        }

        thumbnail = (ImageView)headerView.findViewById(R.id.imageView);
        countView = (TextView)headerView.findViewById(R.id.textViewCount);
        yearView = (TextView)headerView.findViewById(R.id.textViewYear);
        genreView = (TextView)headerView.findViewById(R.id.textViewGenre);
        titleView = (TextView)headerView.findViewById(R.id.textViewTitle);

        registerForContextMenu(listView);
        return contentView;
    }
}
