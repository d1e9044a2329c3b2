/*
 * Lists the playback queue in queue order as a list whose rows can be dragged to reorder. A tap or
 * the context menu's play item asks AudioPlayerService to play that row, and the remove item edits
 * the shared PlaybackQueue directly. populateList builds a fresh PlaylistAdapter over the queue
 * whenever the view is created or an item is removed, and keeps the scroll position. Removal
 * rebuilds the queue, shuffled queue, both shuffle maps and currentIndex under the queue's lock,
 * and stops playback if the removed track was playing. A button leaves the playlist for audio
 * browsing.
 */
package audio.browse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import app.audio.cache.PlaybackQueue;
import app.browse.dialog.BaseFragment;

import com.nhaarman.listviewanimations.widget.DynamicListView;
import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.audioplayer.AudioPlayerService;
import com.garsavia.ui.BrowseCDSActivity;

public class PlaylistFragment extends BaseFragment {

    public DynamicListView listView;
    public PlaylistAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which is where the playlist menu item is
        // relabelled.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.audio_playlist, container, false);

        listView = (DynamicListView) view.findViewById(android.R.id.list);
        listView.setEmptyView(view.findViewById(android.R.id.empty));

        view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity;
                if ((activity = getActivity()) == null) {
                    return;
                }
                // CLEAR_TOP together with SINGLE_TOP reuses a browse activity already on the back
                // stack instead of stacking a new one. This activity then finishes, so Back does
                // not return to the playlist.
                Intent startIntent = new Intent(activity, BrowseCDSActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .setAction("BROWSE_AUDIO");
                activity.startActivity(startIntent);
                activity.finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent playIntent = new Intent("com.garsavia.audioplayer.PLAY_INDEX", null, getActivity(), AudioPlayerService.class);
                // The row position is a queue-order index and reaches the service as the index
                // extra.
                playIntent.putExtra("index", position);
                getActivity().startService(playIntent);
            }
        });

        registerForContextMenu(listView);

        populateList();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Skips menu changes once the activity is gone.
        if (isActivityGone()) {
            return;
        }
        MenuItem playlistItem = menu.findItem(R.id.menu_item_playlist);
        playlistItem.setTitle(R.string.now_playing);
        playlistItem.setIcon(R.drawable.ic_action_now_playing);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (isActivityGone()) {
            return;
        }
        final MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_audio_playlist, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu was registered on the list view, so the menu info carries the row
        // position in queue order.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position;

        switch (item.getItemId()) {
            case R.id.menu_item_play: {
                Intent playIntent = new Intent("com.garsavia.audioplayer.PLAY_INDEX", null, getActivity(), AudioPlayerService.class);
                playIntent.putExtra("index", position);
                getActivity().startService(playIntent);
                return true;
            }
            case R.id.menu_item_remove: {
                PlaybackQueue playbackQueue = App.instance.getPlaybackQueue();
                boolean playingCurrent = false;
                synchronized (playbackQueue) {
                    int originalSize = playbackQueue.queue.size();
                    // The row is removed from queue order first; the shuffled side is then fixed
                    // using the maps as they were before the removal.
                    playbackQueue.queue.remove(position);

                    int shuffledIndex = position;
                    synchronized (playbackQueue) {
                        // In shuffle mode the removed track's shuffled position comes from the old
                        // reverseShuffleMap; otherwise the two orders match.
                        shuffledIndex = playbackQueue.shuffle ? playbackQueue.reverseShuffleMap.get(position) : position;
                    }
                    if (playbackQueue.shuffle) {
                        playbackQueue.shuffledQueue.remove(shuffledIndex);
                        // Both maps are rebuilt: queue positions after the removed one shift down
                        // through adj, and shuffled positions above the removed one shift down
                        // too. For example, with 4 tracks and reverseShuffleMap {0→2, 1→0, 2→3,
                        // 3→1}, removing row 1 gives shuffledIndex 0, a new reverse map {0→1, 1→2,
                        // 2→0} and shuffleMap {1→0, 2→1, 0→2}.
                        SparseIntArray newReverseMap = new SparseIntArray(originalSize - 1);
                        playbackQueue.shuffleMap.clear();

                        int adj = 0;
                        for (int i = 0; i < originalSize; i++) {
                            if (i == position) {
                                adj = -1; // Skip
                                continue;
                            }

                            int mappedIndex = playbackQueue.reverseShuffleMap.get(i);
                            if (mappedIndex > shuffledIndex) {
                                newReverseMap.put(i + adj, mappedIndex - 1);
                                playbackQueue.shuffleMap.put(mappedIndex - 1, i + adj);
                            } else if (mappedIndex != shuffledIndex) {
                                newReverseMap.put(i + adj, mappedIndex);
                                playbackQueue.shuffleMap.put(mappedIndex, i + adj);
                            }
                        }
                        playbackQueue.reverseShuffleMap = newReverseMap;
                    }
                    // When shuffle is on, currentIndex is in shuffled order, so it is compared
                    // with shuffledIndex. Removing an earlier entry shifts it down by one, and
                    // removing the playing entry flags a stop.
                    if (shuffledIndex < playbackQueue.currentIndex) {
                        playbackQueue.currentIndex--;
                    } else if (shuffledIndex == playbackQueue.currentIndex) {
                        playingCurrent = true;
                    }
                }
                // The STOP intent is sent only after the queue's lock is released.
                if (playingCurrent) {
                    Intent stopIntent = new Intent("com.garsavia.audioplayer.STOP", null, getActivity(), AudioPlayerService.class);
                    getActivity().startService(stopIntent);
                }
                // Rebuilds the adapter so the rows and the playing marker match the new queue.
                populateList();
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    public void populateList()
    {
        // Returns early before the view exists or after the fragment is detached.
        if (listView == null || getActivity() == null) {
            return;
        }
        // The first visible row is captured before the adapter is replaced and restored
        // afterwards, so a removal does not jump the list back to the top.
        int firstVisible = listView.getFirstVisiblePosition();
        PlaybackQueue playbackQueue = App.instance.getPlaybackQueue();
        synchronized (playbackQueue) {
            adapter = new PlaylistAdapter(getActivity(), playbackQueue.queue);
        }
        listView.setAdapter(adapter);
        listView.setDynamicTouchChild(R.id.handle);
        if (firstVisible > 0) {
            listView.setSelection(firstVisible);
        }
    }
}
