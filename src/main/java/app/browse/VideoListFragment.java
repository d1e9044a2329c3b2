/*
 * List variant of mixed-content browsing that renders each child with RatingAdapter, giving rows a
 * rating icon.
 */
package app.browse;

import app.browse.dialog.MediaArrayAdapter;
import app.browse.dialog.MixedContentListFragment;
import app.content.BrowseNode;

public class VideoListFragment extends MixedContentListFragment {

    @Override
    public final MediaArrayAdapter<BrowseNode> createAdapter() {
        return new RatingAdapter(getActivity(), response.children);
    }
}
