/*
 * Opens the expanded Cast controls screen over the video details activity on the first media
 * status update from the remote client, then unregisters itself. Every other callback is left
 * empty, so only status updates have any effect.
 */
package app.browse;

import android.content.Intent;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.garsavia.ui.ExpandedControlsActivity;
import com.garsavia.ui.video.VideoDetailsActivity;

public final class CastStatusListener implements RemoteMediaClient.Listener {

    public final VideoDetailsActivity videoActivity;
    public final RemoteMediaClient remoteClient;

    public CastStatusListener(VideoDetailsActivity videoActivity, RemoteMediaClient remoteClient) {
        this.videoActivity = videoActivity;
        this.remoteClient = remoteClient;
    }

    @Override
    public final void onStatusUpdated() {
        // Launch the expanded controls for Chromecast and stop listening
        Intent intent = new Intent(videoActivity, ExpandedControlsActivity.class);
        videoActivity.startActivity(intent);
        // Removing the listener inside its own callback makes it fire once; without this, each
        // later status update would start another expanded-controls activity.
        remoteClient.removeListener(this);
    }

    @Override
    public final void onSendingRemoteMediaRequest() {}

    @Override
    public final void onAdBreakStatusUpdated() {
    }

    @Override
    public final void onMetadataUpdated() {
    }

    @Override
    public final void onQueueStatusUpdated() {
    }

    @Override
    public final void onPreloadStatusUpdated() {
    }

}
