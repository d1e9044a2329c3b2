/*
 * Shows one browsed page of image content as a list or, when viewMode is 1, as a thumbnail grid,
 * and turns taps and menu choices into actions. Tapping a container asks the host activity to open
 * it. Tapping any other item either loads it on the connected cast session or opens
 * ImageViewerActivity at that position. Title and date sorting reorder response.children in place
 * and then notify the adapter. The sort item's visibility is refreshed both when the options menu
 * is built and when content is shown, so whichever of the two happens last sets it.
 */
package browse;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView.AdapterContextMenuInfo;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.ui.BrowseCDSActivity;
import com.garsavia.ui.image.ImageViewerActivity;

import app.cast.CastHelper;
import app.cast.CastMediaFactory;
import app.content.BrowseNode;
import app.content.Container;
import app.content.ContainerPage;
import app.content.Media;
import app.content.Movie;
import app.content.Request;
import app.browse.dialog.Dialogs;
import app.browse.dialog.MediaArrayAdapter;
import app.browse.dialog.MixedContentListFragment;
import app.log.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;

public class BrowseImageFragment extends MixedContentListFragment {
    private MenuItem sortMenuItem;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options menu callbacks below are never invoked, so the sort item would
        // never appear.
        setHasOptionsMenu(true);
    }
    
    @Override
    public final void onDestroy() {
        // Dropping the reference makes any later updateSortMenuVisibility call skip the menu
        // instead of touching an item from a destroyed menu.
        sortMenuItem = null;
        super.onDestroy();
    }

    // Sorting is offered only when the page ends with media items
    public final void updateSortMenuVisibility() {
        boolean visible = false;
        ContainerPage pg = response;
        if (pg != null) {
            int sz;
            ArrayList ch = pg.children;
            if (ch != null && (sz = ch.size()) > 0) {
                // Example: children [Container, Media] make the item visible, while [Media,
                // Container] hide it; a missing or empty list also hides it.
                visible = ch.get(sz - 1) instanceof Media;
            }
        }
        if (sortMenuItem != null) {
            sortMenuItem.setVisible(visible);
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        // The context menu position indexes response.children directly, so this relies on the
        // adapter's rows being in the same order as that list.
        BrowseNode bn = (BrowseNode) response.children.get(info.position);

        if (bn instanceof Container) {
            // Containers get no context menu; returning before super leaves the menu empty.
            return;
        }

        getActivity().getMenuInflater().inflate(R.menu.context_menu_image, menu);
        menu.setHeaderTitle(bn.title);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info=(AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.menu_item_view:
            // The viewer receives the whole page plus the position, not just the single item.
            startActivityForResult(ImageViewerActivity.createIntent(getActivity(), response, info.position), 0);
            return true;
        case R.id.menu_item_view_details:
            // The selected row is cast to Movie, so this entry expects every non-container row to
            // be a Movie.
            Dialogs.createDetailsDialog(getActivity(), (Movie)response.children.get(info.position)).show();
            return true; 
        }
        // Unhandled ids fall through to the parent fragment's handling.
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_image, menu);
        // The item is kept so its visibility can change later without rebuilding the menu;
        // visibility is set at once in case content already arrived.
        sortMenuItem = menu.findItem(R.id.menu_item_sort_by);
        updateSortMenuVisibility();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_sort_by_title: {
                ContainerPage pg = response;
                if (pg != null && adapter != null) {
                    // Sorting reorders the page's children in place, and notifyDataSetChanged then
                    // redraws the rows in the new order. True is returned even when nothing is
                    // loaded yet, so the click is still consumed.
                    Collections.sort(pg.children, new TitleSortComparator());
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
            case R.id.menu_item_sort_by_date: {
                ContainerPage pg = response;
                if (pg != null && adapter != null) {
                    Collections.sort(pg.children, new DateSortComparator());
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // The grid layout is used only for viewMode 1; every other value uses the parent's list
        // view.
        if (viewMode == 1) {
            v = inflater.inflate(R.layout.browse_image, container, false);
        }
        else {
            v = super.onCreateView(inflater, container, savedInstanceState);
        }
        // Both layouts must contain android.R.id.list. Registering it routes long presses to
        // onCreateContextMenu.
        listView = (AbsListView)v.findViewById(android.R.id.list);
        registerForContextMenu(listView);
        return v;
    }

    @Override
    public final void showContent() {
        super.showContent();
        // Content may arrive after the options menu exists, so visibility is refreshed here too.
        updateSortMenuVisibility();
    }

    @Override
    public final MediaArrayAdapter<BrowseNode> createAdapter() {
        // The adapter choice must match the layout picked in onCreateView for the same viewMode.
        return (viewMode == 1)
            ? new ThumbnailGridAdapter(getActivity(), response.children)
            : new ThumbnailAdapter(getActivity(), response.children);
    }

    @Override
    public final void onItemClicked(int position) {
        ContainerPage pg = response;
        // Saves the first visible position into pg.scrollPosition before a child or viewer is opened.
        pg.scrollPosition = listView.getFirstVisiblePosition();
        BrowseNode bn = (BrowseNode) pg.children.get(position);
        // Containers are opened by the host activity, which must be a BrowseCDSActivity or the
        // cast below throws.
        if (bn instanceof Container) {
            ((BrowseCDSActivity)getActivity()).openChildAt(position);
        }
        else if (CastHelper.isConnected()) {
            // With a cast connection the item is sent to the receiver instead of the local viewer.
            // It is built as a Movie at the default request quality.
            MediaInfo mediaInfo = CastMediaFactory.buildMediaInfo(App.instance.cdsClient, (Movie)bn, Request.defaultQuality);
            App app = App.instance;
            CastSession castSession;
            try {
                // A RuntimeException from getting the shared cast context is logged and treated
                // like having no session, so the tap then does nothing.
                castSession = CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession();
            } catch (RuntimeException e) {
                ErrorLogger.logException(e);
                castSession = null;
            }
            if (castSession != null) {
                // Loads the item with autoplay on and a start position of 0.
                castSession.getRemoteMediaClient().load(mediaInfo, true, 0, null);
            }
        }
        else {
            startActivityForResult(ImageViewerActivity.createIntent(getActivity(), response, position), 0);
        }
    }

}
