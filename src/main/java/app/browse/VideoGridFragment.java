/*
 * Grid variant of video browsing: in viewMode 1 it uses PosterAdapter and sets the grid column
 * width from a poster-width dimension; every other mode keeps the parent's adapter and layout.
 */
package app.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import app.browse.dialog.MediaArrayAdapter;
import app.content.BrowseNode;

import com.garsavia.R;

public class VideoGridFragment extends VideoBrowseFragment {

    @Override
    public final MediaArrayAdapter<BrowseNode> createAdapter() {
        if (viewMode == 1)
            return new PosterAdapter(getActivity(), response.children);
        else
            return super.createAdapter();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (viewMode == 1) {
            // The cast assumes the parent's list view is a GridView in this mode.
            int columnWidth = getResources().getDimensionPixelSize(R.dimen.grid_item_video_poster_width);
            ((GridView) listView).setColumnWidth(columnWidth);
        }
        return view;
    }
}
