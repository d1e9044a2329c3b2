/*
 * List fragment over a browse response whose rows are drawn by VideoListAdapter. Tapping a
 * container opens it as a child listing through the browse activity; tapping a clip opens the
 * video details screen for a result.
 */
package app.browse;

import android.content.Intent;

import com.garsavia.ui.BrowseCDSActivity;
import com.garsavia.ui.video.VideoDetailsActivity;

import app.browse.dialog.MediaArrayAdapter;
import app.browse.dialog.MixedContentListFragment;
import app.content.BrowseNode;
import app.content.Clip;
import app.content.Container;

public class VideoBrowseFragment extends MixedContentListFragment {

    @Override
    public final void onItemClicked(int position) {
        // The scroll position is saved on the response so the list can be restored on return.
        response.scrollPosition = listView.getFirstVisiblePosition();

        final BrowseNode item = response.children.get(position);
        if (item instanceof Container) {
            ((BrowseCDSActivity)getActivity()).openChildAt(position);
        } else {
            Clip video = (Clip) item;
            Intent intent = VideoDetailsActivity.createVideoIntent(getActivity(), response, video, position, parentTitle);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public MediaArrayAdapter<BrowseNode> createAdapter() {
        return new VideoListAdapter(getActivity(), response.children);
    }

}
