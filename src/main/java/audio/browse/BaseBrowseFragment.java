/*
 * Lists a folder's children, mixing subfolders and tracks, and turns taps and menu choices into
 * commands for the audio player service and the shared playback queue. Tapping a folder opens it
 * through the hosting activity. Tapping a track replaces the queue with the listed children and
 * plays through PLAY_INDEX. Context-menu play and queue act on one track, while options-menu play
 * and queue act on the whole listing. The options items are kept in fields so that updateMenuItems
 * can hide them while the listing is empty.
 */
package audio.browse;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.audio.cache.PlaybackQueue;
import app.browse.dialog.MediaArrayAdapter;
import app.browse.dialog.MixedContentListFragment;
import app.content.BrowseNode;
import app.content.Container;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.audioplayer.AudioPlayerService;
import com.garsavia.ui.BrowseCDSActivity;

public class BaseBrowseFragment extends MixedContentListFragment {

    public MenuItem playMenuItem;
    public MenuItem queueMenuItem;

    @Override
    public void showContent() {
        // The parent fills the list first; menu visibility then follows the new children.
        super.showContent();
        updateMenuItems();
    }

    @Override
    public MediaArrayAdapter<BrowseNode> createAdapter() {
        return new TrackFolderAdapter(getActivity(), response.children);
    }

    @Override
    public final void onItemClicked(int position) {
        // A tap that arrives after the activity has gone is ignored, because the rest of the
        // method needs the activity for navigation and services.
        if (isActivityGone()) {
            return;
        }

        // Subtracting the header rows gives the child index, and negative values are header taps.
        // E.g. with one header, position 3 is child 2.
        int offsetAdjustedPostion = position - offset;
        if (offsetAdjustedPostion < 0) {
            // Headers
            return;
        }

        // Store scroll position
        response.scrollPosition = listView.getFirstVisiblePosition();

        BrowseNode item =  response.children.get(offsetAdjustedPostion);

        // Navigation passes the offset-adjusted index, so the activity opens the matching child.
        if (item instanceof Container) {
            // Browse to it
            ((BrowseCDSActivity)getActivity()).openChildAt(offsetAdjustedPostion);
        }
        else {
            // Stop music first
            getActivity().startService(new Intent("com.garsavia.audioplayer.STOP", null, getActivity(), AudioPlayerService.class));

            // Reset queue
            App.instance.getPlaybackQueue().clear();

            // Enqueue
            PlaybackQueue queue = App.instance.getPlaybackQueue();
            // The whole listing is handed to enqueueTracks along with the tapped item, and the
            // index it returns is the one sent as PLAY_INDEX's "index" extra.
            int index = -1;
            synchronized (queue) {
                index = queue.enqueueTracks(response.children, item);
            }

            // Play it
            getActivity().startService(new Intent("com.garsavia.audioplayer.PLAY_INDEX", null, getActivity(), AudioPlayerService.class)
                            .putExtra("index", index));
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        int selectedIndex = menuInfo.position - offset;
        // Header rows have no track behind them, so the event is consumed without any action.
        if (selectedIndex < 0) {
            return true;
        }

        int itemId = item.getItemId();

        // Queue adds only the pressed track to the existing queue and asks the service to play
        // only if it is idle.
        if (itemId == R.id.menu_item_queue) {
            if (!response.children.isEmpty()) {
                // Queue selected track
                App.instance.getPlaybackQueue().enqueueTrack(response.children.get(selectedIndex), true);

                // Start playback if not already playing
                getActivity().startService(new Intent("com.garsavia.audioplayer.PLAY_IF_NOT_PLAYING", null, getActivity(), AudioPlayerService.class));
            }
            return true;
        }
        else if (itemId == R.id.menu_item_play) {
            // Play stops the player and clears the queue first, then enqueues only the pressed
            // track, so that track becomes the whole queue.
            if (!response.children.isEmpty()) {
                // Stop music first
                getActivity().startService(new Intent("com.garsavia.audioplayer.STOP", null, getActivity(), AudioPlayerService.class));

                // Reset queue
                App.instance.getPlaybackQueue().clear();

                // Enqueue
                PlaybackQueue queue = App.instance.getPlaybackQueue();
                // The queue's monitor is held while enqueueing, as in the other paths that clear
                // and refill it.
                synchronized (queue) {
                    queue.enqueueTrack(response.children.get(selectedIndex), false);
                }

                // Start playback if not already playing
                getActivity().startService(new Intent("com.garsavia.audioplayer.PLAY_IF_NOT_PLAYING", null, getActivity(), AudioPlayerService.class));
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not invoked and the play and queue items are
        // never created.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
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

        // Folder rows get no context menu here; only track rows show play and queue.
        if (response.children.get(offsetAdjustedPostion) instanceof Container) {
            return;
        }

        getActivity().getMenuInflater().inflate(R.menu.menu_audio, menu);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() == null) {
            return;
        }

        inflater.inflate(R.menu.menu_audio, menu);

        // The items are stored so that updateMenuItems can show or hide them later. Updating right
        // away covers content that loaded before the menu existed.
        playMenuItem = menu.findItem(R.id.menu_item_play);
        queueMenuItem = menu.findItem(R.id.menu_item_queue);
        updateMenuItems();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        registerForContextMenu(listView);
        return rootView;
    }

    @Override
    public final void onDestroy() {
        // Clear references
        playMenuItem = null;
        queueMenuItem = null;
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_item_queue) {
            // Queue adds every listed child and requests playback only when enqueueTrackList
            // reports success.
            if (!response.children.isEmpty()) {
                if (App.instance.getPlaybackQueue().enqueueTrackList(response.children, true)) {
                    // Start playback if not already playing
                    getActivity().startService(new Intent("com.garsavia.audioplayer.PLAY_IF_NOT_PLAYING", null, getActivity(), AudioPlayerService.class));
                }
            }
            return true;
        }
        else if (itemId == R.id.menu_item_play) {
            // Play replaces the queue with the whole listing: stop, clear, enqueue under the
            // queue's lock, then start playback if anything was enqueued.
            if (!response.children.isEmpty()) {
                // Stop music first
                getActivity().startService(new Intent("com.garsavia.audioplayer.STOP", null, getActivity(), AudioPlayerService.class));

                // Reset queue
                App.instance.getPlaybackQueue().clear();

                // Enqueue
                PlaybackQueue queue = App.instance.getPlaybackQueue();
                boolean enqueued = false;
                synchronized (queue) {
                    enqueued = queue.enqueueTrackList(response.children, false);
                }

                if (enqueued) {
                    // Start playback if not already playing
                    getActivity().startService(new Intent("com.garsavia.audioplayer.PLAY_IF_NOT_PLAYING", null, getActivity(), AudioPlayerService.class));
                }
            }
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    public final void updateMenuItems() {
        // The items are visible only when a response with at least one child is loaded; an empty
        // folder hides both.
        boolean enabled = response != null && response.children != null && !response.children.isEmpty();

        // Either item is null before onCreateOptionsMenu has run or after onDestroy, so each one
        // is checked.
        if (playMenuItem != null) {
            playMenuItem.setVisible(enabled);
        }

        if (queueMenuItem != null) {
            queueMenuItem.setVisible(enabled);
        }
    }
}
