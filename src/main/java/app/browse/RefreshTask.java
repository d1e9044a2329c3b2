/*
 * Loads extra metadata for a details fragment on the thread that runs it and touches the
 * fragment's UI only through runOnUiThread. Unless a refresh is forced, it first tries to fill the
 * video from the metadata store; otherwise it calls getExtraInfo, stores the result and the video,
 * and then posts onDetailsLoaded.
 */
package app.browse;

import metadata.ExtraInfo;

import com.garsavia.App;
import com.garsavia.ui.video.VideoDetailsFragment;

public final class RefreshTask implements Runnable {
    public final VideoDetailsFragment fragment;
    public final boolean forceRefresh;

    public RefreshTask(VideoDetailsFragment fragment, boolean forceRefresh) {
        this.fragment = fragment;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void run() {

        try {
            // forceRefresh skips the store lookup; a store miss also falls through to a fresh
            // fetch.
            if (!forceRefresh && App.instance.metadataStore.fillVideoMetadata(fragment.video)) {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The UI update runs only while the activity is still alive, because the
                        // fetch can finish after it has closed.
                        if (fragment.isActivityAlive())
                            fragment.onDetailsLoaded();
                    }
                });
            } else {
                final ExtraInfo info = fragment.getExtraInfo();
                // A null result posts nothing, so the details screen keeps its default views.
                if (info != null) {
                    fragment.video.extraInfo = info;
                    App.instance.metadataStore.insertVideo(fragment.video);
                    fragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.isActivityAlive())
                                fragment.onDetailsLoaded();
                        }
                    });
                }
            }
        } catch(NullPointerException e){
            // ignored
        }
    }
}
