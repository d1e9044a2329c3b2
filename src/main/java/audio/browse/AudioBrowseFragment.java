/*
 * Browses audio folders, shown as a grid of album cells when viewMode is 1 and as a folder and
 * track list otherwise, with play and queue actions on folder rows. playFolder stops the player
 * service, clears the shared playback queue, enqueues the folder's tracks and starts playback.
 * queueFolder adds the tracks and asks for playback only if nothing is playing. When a folder's
 * page is not cached, the context menu has the activity load it and passes a runnable that later
 * calls one of these two methods.
 */
package audio.browse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;

import app.audio.cache.PlaybackQueue;
import app.browse.dialog.MediaArrayAdapter;
import app.browse.dialog.MixedContentListFragment;
import app.content.BrowseNode;
import app.content.Container;
import app.content.ContainerPage;
import app.content.MediaType;
import app.content.Request;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.audioplayer.AudioPlayerService;
import com.garsavia.ui.BaseCdsActivity;

public class AudioBrowseFragment extends MixedContentListFragment {

    public static void playFolder(Container container, Activity activity) {
        // The folder's page is looked up in the app's media index, so its children must already be
        // loaded when this runs.
        ContainerPage collection = App.instance.mediaIndex.findFolder(container);

        // Stop music first
        activity.startService(new Intent("com.garsavia.audioplayer.STOP", null, activity, AudioPlayerService.class));

        // Reset queue
        App.instance.getPlaybackQueue().clear();

        // Enqueue
        PlaybackQueue queue = App.instance.getPlaybackQueue();
        boolean enqueued = false;
        // Enqueueing holds the queue's monitor, the same lock the other clear-and-refill paths
        // take.
        synchronized (queue) {
            enqueued = queue.enqueueTrackList(collection.children, false);
        }

        // Playback is requested only when enqueueTrackList reports success.
        if (enqueued) {
            // Start playback if not already playing
            activity.startService(new Intent("com.garsavia.audioplayer.PLAY_IF_NOT_PLAYING", null, activity, AudioPlayerService.class));
        }
    }

    public static void queueFolder(Container container, Activity activity) {
        ContainerPage collection = App.instance.mediaIndex.findFolder(container);
        // Unlike playFolder, nothing is stopped or cleared here, so the current queue is kept and
        // the folder's tracks are added to it.
        if (App.instance.getPlaybackQueue().enqueueTrackList(collection.children, true)) {
            // Start playback if not already playing
            activity.startService(new Intent("com.garsavia.audioplayer.PLAY_IF_NOT_PLAYING", null, activity, AudioPlayerService.class));
        }
    }

    @Override
    public final MediaArrayAdapter<BrowseNode> createAdapter() {
        // viewMode 1 matches the GridView whose column width is set in onCreateView.
        if (viewMode == 1) {
            return new AlbumGridAdapter(getActivity(), response.children);
        }
        else {
            return new TrackFolderAdapter(getActivity(), response.children);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // offset counts the header rows above the children; a negative index means a header was
        // pressed, and the event is consumed.
        int selectedIndex = menuInfo.position - offset;

        if (selectedIndex < 0) {
            return true;
        }
        Container child = (Container)response.children.get(selectedIndex);

        int itemId = item.getItemId();
        FragmentActivity activity = getActivity();

        // The fragment's response cache decides whether the folder can be acted on now or must be
        // loaded first.
        ContainerPage collection = responseCache.findFolder(child);

        if (itemId == R.id.menu_item_queue) {
            if (collection == null) {
                // We don't have the collection. We'll fetch it and then run a runnable to execute the queue
                QueueFolderRunnable queueFolderRunnable = new QueueFolderRunnable(child, activity);
                ((BaseCdsActivity)getActivity()).loadDataAndRun(child, Request.defaultMode, queueFolderRunnable);
            }
            else {
                queueFolder(child, activity);
            }
            return true;
        }
        else if (itemId == R.id.menu_item_play) {
            if (collection == null) {
                // We don't have the collection. We'll fetch it and then run a runnable to execute the play
                PlayFolderRunnable playFolderRunnable = new PlayFolderRunnable(child, activity);
                ((BaseCdsActivity)getActivity()).loadDataAndRun(child, Request.defaultMode, playFolderRunnable);
            }
            else {
                playFolder(child, activity);
            }
            return true;
        }
        else {
            // Any other menu id goes to the parent handler.
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (getActivity() == null) {
            return;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int offsetAdjustedPostion = info.position - offset;
        if (offsetAdjustedPostion < 0) {
            // Headers
            return;
        }

        // Play and queue are offered only when the listing's media type is AUDIO_ARTIST or
        // AUDIO_ALBUMS.
        if (response.getMediaType() != MediaType.AUDIO_ARTIST && response.getMediaType() != MediaType.AUDIO_ALBUMS) {
            return;
        }

        getActivity().getMenuInflater().inflate(R.menu.menu_audio, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        registerForContextMenu(listView);

        // In grid mode listView is a GridView, and its columns are sized to the square album cell
        // width.
        if (viewMode == 1) {
            int thumbSize = getResources().getDimensionPixelSize(R.dimen.grid_item_audio_album_square_width);
            GridView gridView = (GridView)listView;
            gridView.setColumnWidth(thumbSize);
        }

        return rootView;
    }
}
