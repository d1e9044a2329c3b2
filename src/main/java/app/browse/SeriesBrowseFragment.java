/*
 * Browse screen for a series or season that shows the child list under a header with title, count,
 * poster and metadata details. onCreateView builds the header, then either binds loadedSeries if
 * present or starts a MetadataFetcher, which later calls bindSeriesData on the UI thread.
 * bindSeriesData fills the details, loads the poster with this fragment as callback, and stores
 * the IMDb and JalteZo ids. The ids are kept in fields because the options menu may be built
 * before or after the data arrives, and both onCreateOptionsMenu and bindSeriesData consult them
 * to set item visibility.
 */
package app.browse;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import app.browse.dialog.MixedContentListFragment;
import app.browse.dialog.AccessGroupFormatter;
import app.content.Container;
import app.content.Media;
import app.content.MediaType;
import app.content.BrowseNode;
import app.content.Clip;
import app.jaltezo.JalteZoLauncher;
import app.util3.AppUtils;
import model.ReportPayload;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.ui.BrowseCDSActivity;
import com.garsavia.ui.video.VideoDetailsActivity;
import com.garsavia.view.ExpandablePanel;
import com.squareup.picasso.Callback;

/**
 * Implements the image loader Callback so the poster, hidden in onCreateView, becomes visible only
 * when loading succeeds.
 */
public class SeriesBrowseFragment extends MixedContentListFragment implements Callback {

    public View headerView;
    public View detailsLayout;
    public ImageView posterView;
    public TextView countView;
    public TextView descriptionView;

    /**
     * Written by MetadataFetcher on a worker thread, then read by bindSeriesData on the UI thread;
     * if already set when the view is rebuilt, no new fetch is started.
     */
    public ReportPayload loadedSeries;

    public String imdbId;
    public String jalteZoId;

    /**
     * Null until onCreateOptionsMenu runs, which is why bindSeriesData checks them before changing
     * visibility.
     */
    public MenuItem imdbItem;
    public MenuItem jalteZoItem;

    @Override
    public final void showContent() {
        super.showContent();

        // Set child count.
        if (countView != null && !isActivityGone()) {
            // countView is null before onCreateView assigns it, so the count is set here only when
            // the view exists.
            countView.setText(AccessGroupFormatter.getCountText(getActivity(), response.getMediaType(), response.parentId, response.children.size(), null, false));
        }
    }

    @Override
    public final void onItemClicked(int position) {
        // Saves the first visible position in response.scrollPosition before leaving, so the scroll
        // position can be restored.
        response.scrollPosition = listView.getFirstVisiblePosition();
        // Subtracting offset turns a list position into an index into response.children; the
        // header added in onCreateView raises offset by one, so with that header a tap on position
        // 3 reads the child one index lower than without it.
        BrowseNode node = response.children.get(position - offset);
        if (node instanceof Container) {
            ((BrowseCDSActivity) getActivity()).openChildAt(position - offset);
        } else {
            // Any node that is not a Container is cast to Clip and opened in the video details
            // screen.
            Intent intent = VideoDetailsActivity.createVideoIntent(getActivity(), response, (Clip) node, position - offset, parentTitle);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isActivityGone()) return;

        // Ids 400, 300 and 500 are the cases matched in onOptionsItemSelected; the order values
        // 190, 200 and 210 place the items in that sequence.
        jalteZoItem = menu.add(Menu.NONE, 400, 190,
                getString(R.string.jaltezo));
        jalteZoItem.setIcon(R.drawable.ic_action_jaltezo);
        MenuItemCompat.setShowAsAction(jalteZoItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        // The item stays hidden until a non-blank id is known. If bindSeriesData ran before the
        // menu existed, the stored id makes it visible here.
        if (jalteZoId == null || jalteZoId.trim().equals("")) {
            jalteZoItem.setVisible(false);
        }

        imdbItem = menu.add(Menu.NONE, 300, 200, getString(R.string.imdb));
        MenuItemCompat.setShowAsAction(imdbItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        if (imdbId == null || imdbId.trim().equals("")) {
            imdbItem.setVisible(false);
        }

        // The metadata refresh entry is added only in the free version (App.appFlag set).
        if (App.appFlag) {
            // Item 500 starts a forced MetadataFetcher that bypasses the local store.
            menu.add(Menu.NONE, 500, 210, getString(R.string.update_online_metadata));
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browse_series, container, false);

        // Without a response the bare layout is returned: no fields are bound and no fetch starts.
        if (response == null) return view;

        listView = (AbsListView) view.findViewById(android.R.id.list);

        headerView = view.findViewById(R.id.layoutExtra);

        // When the layout has no inline header container, the header is inflated and added as a
        // non-selectable list row; the cast assumes the list in that layout is a ListView.
        if (headerView == null) {
            headerView = View.inflate(getActivity(), R.layout.browse_series_header, null);
            ((ListView) listView).addHeaderView(headerView, null, false);
            offset++;

            // On large screens the poster lives in the main layout, so the header's own image view
            // is hidden.
            if (getResources().getBoolean(R.bool.large_screen)) {
                headerView.findViewById(R.id.imageView).setVisibility(View.GONE);
                posterView = (ImageView) view.findViewById(R.id.imageView);
            } else {
                posterView = (ImageView) headerView.findViewById(R.id.imageView);
            }

            ExpandablePanel expandablePanel = (ExpandablePanel) headerView.findViewById(R.id.layoutExpandablePanel);
            expandablePanel.setIsInListHeaderView(true);

            countView = (TextView) headerView.findViewById(R.id.textViewCount);
        } else {
            posterView = (ImageView) view.findViewById(R.id.imageView);
            countView = (TextView) view.findViewById(R.id.textViewCount);
        }

        countView.setText(AccessGroupFormatter.getCountText(getActivity(), response.getMediaType(), response.parentId, response.children.size(), null, false));

        // Hide poster.
        posterView.setVisibility(View.GONE);

        TextView text = (TextView) headerView.findViewById(R.id.textViewTitle);
        text.setText(response.title);

        // Seasons also show the parent title in the subtitle, which stays hidden for other media
        // types.
        if (response.getMediaType() == MediaType.VIDEO_SEASON) {
            // Display parent title.
            text = (TextView) headerView.findViewById(R.id.textViewSubtitle);
            text.setText(parentTitle);
            text.setVisibility(View.VISIBLE);
        }

        detailsLayout = headerView.findViewById(R.id.layoutDetails);
        descriptionView = (TextView) detailsLayout.findViewById(R.id.textViewDescription);

        // A series kept from an earlier view is bound immediately; otherwise the non-forced fetch
        // may still hit the local store.
        if (loadedSeries != null) {
            bindSeriesData();
        } else {
            Thread metadataFetcher = new Thread(new MetadataFetcher(this, false));
            metadataFetcher.start();
        }

        return view;
    }

    @Override
    public final void onDestroy() {
        // Only imdbItem is cleared here; jalteZoItem keeps its reference.
        imdbItem = null;

        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes the selection without acting once the activity is gone.
        if (isActivityGone()) return true;

        switch (item.getItemId()) {
            case 500:
                // A forced fetch skips findSeries and stores whatever it fetches through
                // insertSeries.
                Thread metadataFetcher = new Thread(new MetadataFetcher(this, true));
                metadataFetcher.start();
                return true;

            case 300:
                AppUtils.openImdbTitle(getActivity(), imdbId);
                return true;

            case 400:
                JalteZoLauncher.openShowOrEpisode(getActivity(), jalteZoId, null);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run on the UI thread with loadedSeries non-null and the header views already assigned
     * by onCreateView.
     */
    public final void bindSeriesData() {
        // Window removed?
        if (isActivityGone()) return;

        // Show details.
        descriptionView.setText(loadedSeries.overview);

        // Show poster.
        String posterUri = loadedSeries.bannerUrl;

        if (posterUri != null) {
            App.instance.imageLoader.loadRemote(posterUri).into(posterView, this);
        }

        // Prepare IMDb button.
        imdbId = loadedSeries.imdbId;

        // Items are only ever made visible here; a blank id leaves the current visibility
        // unchanged.
        if (imdbId != null && !imdbId.trim().equals("")) {
            if (imdbItem != null) {
                imdbItem.setVisible(true);
            }
        }

        // Prepare JalteZo button.
        jalteZoId = loadedSeries.id;

        if (jalteZoId != null && !jalteZoId.trim().equals("")) {
            if (jalteZoItem != null) {
                jalteZoItem.setVisible(true);
            }
        }

        // Show genre.
        TextView textViewGenre = (TextView) detailsLayout.findViewById(R.id.textViewGenre);
        AccessGroupFormatter.showTextOrHide(textViewGenre, null, loadedSeries.genres);

        // Show actors.
        TextView textViewActors = (TextView) detailsLayout.findViewById(R.id.textViewActors);
        AccessGroupFormatter.showTextOrHide(textViewActors, null, loadedSeries.actors);

        // Show running time.
        TextView textViewRunningTime = (TextView) detailsLayout.findViewById(R.id.textViewDuration);
        // runtime is in minutes; for example, 45 becomes 2700 seconds.
        String duration = Media.formatDurationLocalized(loadedSeries.runtime * 60 /* from minutes to seconds */, getResources());
        AccessGroupFormatter.showTextOrHide(textViewRunningTime, null, duration);
    }

    @Override
    public final void onSuccess() {
        // Shows the poster only after the image has actually loaded.
        posterView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onError() {
        // Nothing to do.
    }
}
