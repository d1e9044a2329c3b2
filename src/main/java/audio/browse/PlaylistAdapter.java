/*
 * Shows the playback queue's episodes as playlist rows and marks the one being played. Rows follow
 * queue order, so when shuffle is on the queue's current index is translated through shuffleMap.
 * As the drag list's swap callback, it reorders the shared PlaybackQueue under its lock on each
 * drag step and then recomputes the marked row.
 */
package audio.browse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.audio.cache.PlaybackQueue;
import app.browse.dialog.MediaArrayAdapter;
import app.content.Episode2;

import com.nhaarman.listviewanimations.widget.DynamicListView;
import com.garsavia.App;
import com.garsavia.R;

import java.util.ArrayList;
import java.util.Collections;

public final class PlaylistAdapter extends MediaArrayAdapter<Episode2> implements DynamicListView.Swappable {

    public int playingIndex;

    public PlaylistAdapter(final FragmentActivity activity, final ArrayList<Episode2> items) {
        super(activity, items, R.layout.row_layout_audio_playlist);
        PlaybackQueue playbackQueue = App.instance.getPlaybackQueue();
        synchronized (playbackQueue) {
            // In shuffle mode currentIndex counts positions in the shuffled order, so shuffleMap
            // turns it into the queue position that rows use.
            playingIndex = playbackQueue.shuffle ? playbackQueue.shuffleMap.get(playbackQueue.currentIndex) : playbackQueue.currentIndex;
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(rowLayoutRes, parent, false);
        }

        final Episode2 item = items.get(position);

        TextView title = (TextView) view.findViewById(R.id.textViewTitle);
        TextView duration = (TextView) view.findViewById(R.id.textViewDuration);
        TextView subtitle = (TextView) view.findViewById(R.id.textViewSubtitle);
        ImageView nowPlayingIndicator = (ImageView) view.findViewById(R.id.imageViewNowPlayingIdicator);

        title.setText(item.title);
        // Newlines in the display title become separators, so a multi-line title reads as one run
        // of text.
        subtitle.setText(item.getDisplayTitle().replace("\n", " - "));
        duration.setText(item.live ? context.getString(R.string.live_stream) : item.getFormattedDuration());
        // INVISIBLE rather than GONE keeps the indicator's space, so rows line up whether or not
        // they are playing.
        nowPlayingIndicator.setVisibility(position == playingIndex ? View.VISIBLE : View.INVISIBLE);

        return view;
    }

    @Override
    public void swapItems(int positionOne, int positionTwo) {
        PlaybackQueue playbackQueue = App.instance.getPlaybackQueue();
        synchronized (playbackQueue) {
            // positionOne and positionTwo arrive as queue (row) positions. In shuffle mode they
            // are translated through reverseShuffleMap into shuffled positions, because
            // currentIndex is a shuffled index there.
            Collections.swap(playbackQueue.queue, positionOne, positionTwo);
            if (playbackQueue.shuffle) {
                positionOne = playbackQueue.reverseShuffleMap.get(positionOne);
                positionTwo = playbackQueue.reverseShuffleMap.get(positionTwo);
                Collections.swap(playbackQueue.shuffledQueue, positionOne, positionTwo);
                if (playbackQueue.currentIndex == positionOne) {
                    playbackQueue.currentIndex = positionTwo;
                } else if (playbackQueue.currentIndex == positionTwo) {
                    playbackQueue.currentIndex = positionOne;
                }
            } else if (playbackQueue.currentIndex == positionOne) {
                playbackQueue.currentIndex = positionTwo;
            } else if (playbackQueue.currentIndex == positionTwo) {
                playbackQueue.currentIndex = positionOne;
            }
        }
        // playingIndex is recomputed from the updated index so the indicator follows the moved
        // track, and notifyDataSetChanged then redraws the rows.
        synchronized (playbackQueue) {
            playingIndex = playbackQueue.shuffle ? playbackQueue.shuffleMap.get(playbackQueue.currentIndex) : playbackQueue.currentIndex;
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(final int position) {
        // Ids come from the item's hashCode, which hasStableIds declares fixed across swaps; items
        // with equal hash codes share an id.
        return items.get(position).hashCode();
    }
}
