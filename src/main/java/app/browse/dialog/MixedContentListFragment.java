/*
 * Shows the children of a browse response in a list or a grid and opens child containers when
 * tapped. onCreateView inflates the grid or list layout according to viewMode. onViewCreated wires
 * the empty view, its status widgets and the retry button. onActivityCreated then adds the click
 * listener and shows content that is already loaded. showContent builds the adapter the first time
 * and only swaps its items afterwards. The scroll position is handed between onItemClicked and
 * showContent through response.scrollPosition, so a list that is shown again reopens where the
 * user left it.
 */
package app.browse.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;

import app.content.BrowseNode;
import app.content.Container;
import app.log.ErrorLogger;
import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.ui.BrowseCDSActivity;

public class MixedContentListFragment extends BaseContentFragment {

    public AbsListView listView;

    public int offset = 0;

    public MediaArrayAdapter<BrowseNode> adapter;

    // Scrolls so that a few rows around the position stay visible; the margin grows with the number of visible rows.
    public static void centerOnPosition(AbsListView listView, int position) {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        // The margin grows with the visible span. For example, with first 10 and last 20 the span
        // is 10, so the margin is 2. Position 11 is within first + 2, so the list scrolls to 9.
        // Position 15 lies inside the window and causes no scroll.
        int offset = (last - first <= 8) ? 1 : (last - first <= 16) ? 2 : 3;
        final int newPos;
        if (position <= first + offset) newPos = position - offset; else if (position >= last - offset) newPos = position + offset; else newPos = -1;
        if (App.scrollSelection) listView.setSelection(position);
        if (newPos != -1) listView.smoothScrollToPosition(newPos);
    }

    @Override
    public final void onViewModeChanged(final int position) {
        if (listView == null) return;
        // A last visible position of -1 means no rows are laid out yet. Centering is then posted
        // to run later on the UI thread, when rows can exist.
        if (listView.getLastVisiblePosition() == -1) listView.post(new Runnable() {

            @Override
            public final void run() {
                centerOnPosition(listView, position);
            }
        }); else centerOnPosition(listView, position);
    }

    @Override
    public void showContent() {
        if (listView == null || getActivity() == null) {
            return;
        }
        updateStatusViews();
        // The current first visible row is read before the adapter changes, so that the place in
        // an already scrolled list is kept.
        int position = listView.getFirstVisiblePosition();
        if (adapter == null) {
            adapter = createAdapter();
            // The adapter is set through whichever concrete list or grid type the layout inflated.
            if (listView instanceof ListView) ((ListView) listView).setAdapter(adapter); else if (listView instanceof GridView) ((GridView) listView).setAdapter(adapter);
        } else {
            // Later responses replace the existing adapter's items and notify it, instead of
            // building a new adapter.
            adapter.items = response.children;
            adapter.notifyDataSetChanged();
        }
        // A list that is already scrolled keeps its place. Otherwise the position saved in
        // response.scrollPosition by the last click is restored once and then cleared.
        if (position > 0) {
            listView.setSelection(position);
        } else if (response.scrollPosition != null) {
            listView.setSelection(response.scrollPosition);
            response.scrollPosition = null;
        }
    }

    /**
     * Subclasses can override this to supply a different adapter for the same children.
     */
    public MediaArrayAdapter<BrowseNode> createAdapter() {
        return new MixedContentAdapter(getActivity(), response.children, response.id);
    }

    public void onItemClicked(int position) {
        if (isActivityGone()) {
            return;
        }
        // The first offset rows are not children. Tapping one gives a negative index and is
        // ignored. With offset 1, tapping row 3 opens child 2.
        position -= offset;
        if (position < 0) {
            return;
        }
        // Saved so that returning to this list can restore the scroll position; showContent reads
        // and clears it.
        response.scrollPosition = listView.getFirstVisiblePosition();
        BrowseNode item = response.children.get(position);
        // Containers open through the host, which must be a BrowseCDSActivity. Any other node is
        // logged, shown in a toast and reported as an error.
        if (item instanceof Container) {
            ((BrowseCDSActivity) getActivity()).openChildAt(position);
        } else {
            String message = "Unsupported content: Turn off 'Display Content Only' in the presentation settings, or upgrade to Serviio 1.4+" + "\n\nPosition : " + position + " Item: " + item.toString();
            Log.w("GarsaVia", "[MixedContentListFragment:onItemClicked] " + message);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            ErrorLogger.report(new IllegalStateException(message));
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onItemClicked(position);
                }
            });
        }
        // If the response arrived before the view existed, it is shown now. showContent itself
        // returns early while listView or the activity is missing.
        if (response != null) showContent();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (!alternativeViews) return;
        inflater.inflate(R.menu.menu_multiple_view_mode_fragment, menu);
        // A viewMode of 1 checks the thumbnails item; any other value checks the details item.
        MenuItem item = menu.findItem(viewMode == 1 ? R.id.menu_item_view_mode_thumbnails : R.id.menu_item_view_mode_details);
        item.setChecked(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Thumbnail mode (viewMode 1) of the types with alternative views shows a grid.
        View v = inflater.inflate(alternativeViews && viewMode == 1 ? R.layout.browse_grid : R.layout.browse_mixed, container, false);
        listView = (AbsListView) v.findViewById(android.R.id.list);
        return v;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty view holds the message text, the loading bar and the retry button. The loading
        // bar starts hidden, and the retry button hands clicks to BrowseClickListener for this
        // fragment.
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        View error = view.findViewById(android.R.id.empty);
        messageView = (TextView) error.findViewById(R.id.textViewEmpty);
        loadingBar = (ContentLoadingProgressBar) error.findViewById(R.id.progressBarLoading);
        loadingBar.setVisibility(View.GONE);
        retryButton = (Button) error.findViewById(R.id.buttonRetry);
        retryButton.setOnClickListener(new BrowseClickListener(this));
    }
}
