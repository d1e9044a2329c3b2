/*
 * Holds the tracks to play, the current position, and the shuffle and repeat settings read from
 * default preferences. With shuffle on, currentIndex indexes shuffledQueue, a permutation of queue
 * that starts with the track that was current when it was built. shuffleMap maps a shuffled
 * position to a queue position, and reverseShuffleMap maps the other way. Adding tracks appends
 * them to queue and, when shuffling, rebuilds the shuffled order around the current track. The
 * public queue methods synchronize on the instance.
 */
package app.audio.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.widget.Toast;

import app.content.BrowseNode;
import app.content.Episode2;
import com.garsavia.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class PlaybackQueue {
	private static final int REPEAT_NONE = 1;
	private static final int REPEAT_TRACK = 2;
	private static final int REPEAT_ALL = 3;

	public ArrayList<Episode2> queue = new ArrayList<>();
	public ArrayList<Episode2> shuffledQueue = new ArrayList<>();
	public SparseIntArray shuffleMap = new SparseIntArray();
	public SparseIntArray reverseShuffleMap = new SparseIntArray();
	public Context context;
	public int repeatMode = REPEAT_NONE;
	public boolean shuffle = false;
	public int currentIndex = 0;

	public PlaybackQueue(Context context) {
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		shuffle = prefs.getBoolean("audioPlayerShuffle", false);
		repeatMode = StreamTypes.parseRepeatMode(prefs.getString("audioPlayerRepeat", "OFF"));
	}

	/**
	 * Returns the queue position of focussedNode among the added tracks, skipping non-track nodes.
	 * With 3 queued tracks and nodes [folder, A, B] where B is focussed, the result is 3 + 1 = 4.
	 */
	public synchronized int enqueueTracks(ArrayList<BrowseNode> nodes, BrowseNode focussedNode) {
		int queueStart = queue.size();
		int insertAt = 0;
		ArrayList<Episode2> tracks = new ArrayList<>();
		for(BrowseNode node : nodes) {
			if(node instanceof Episode2) {
				tracks.add((Episode2) node);
			}
			if(node == focussedNode) {
				insertAt = tracks.size() - 1;
			}
		}
		queue.addAll(tracks);
		if(shuffle) {
			// When nothing was shuffled before, the focussed track becomes the first track of the
			// new shuffled order.
			reshuffleFrom(queueStart + insertAt);
		}

		return queueStart + insertAt;
	}

	public synchronized boolean enqueueTrack(BrowseNode input, boolean showToast) {
		if(!(input instanceof Episode2)) {
			// Shows the zero-count message for non-track input whether or not showToast is set.
			showQueuedToast(0);
			return false;
		}
		Episode2 track = (Episode2) input;
		if(showToast) {
			showQueuedToast(1);
		}
		queue.add(track);
		if(shuffle) {
			reshuffleFrom(0);
		}
		return true;
	}

	public synchronized boolean enqueueTrackList(List<BrowseNode> tracks, boolean showToast) {
		ArrayList<Episode2> newTracks = new ArrayList<>();
		for(BrowseNode track : tracks) {
			if (track instanceof Episode2) {
				newTracks.add((Episode2) track);
			}
		}
		if(showToast) {
			showQueuedToast(newTracks.size());
		}
		if(newTracks.isEmpty()) {
			return false;
		}
		queue.addAll(newTracks);
		if(shuffle) {
			reshuffleFrom(0);
		}
		return true;
	}

	/**
	 * Returns null instead of throwing when the index is out of range, for example after clear.
	 */
	public synchronized Episode2 getCurrentTrack() {
		try {
			if(shuffle) {
				return shuffledQueue.get(currentIndex);
			} else {
				return queue.get(currentIndex);
			}
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Looks ahead without moving currentIndex; it wraps to the first track only in REPEAT_ALL.
	 */
	public synchronized Episode2 getNextTrack() {
		if(queue.isEmpty()) {
			return null;
		}
		if(shuffle) {
			if(currentIndex + 1 < queue.size()) {
				return shuffledQueue.get(currentIndex + 1);
			} else if(repeatMode == REPEAT_ALL) {
				return shuffledQueue.get(0);
			} else return null;
		} else {
			if(currentIndex + 1 < queue.size()) {
				return queue.get(currentIndex + 1);
			} else if(repeatMode == REPEAT_ALL) {
				return queue.get(0);
			} else return null;
		}
	}

	/**
	 * REPEAT_TRACK repeats only when the current song has ended, so a manual skip moves on. The
	 * result is -1 at the end of the queue unless REPEAT_ALL is set.
	 */
	public synchronized int getNextIndex(boolean responseToSongEnd) {
		if(repeatMode == REPEAT_TRACK && responseToSongEnd) {
			return currentIndex;
		} else if(currentIndex + 1 < queue.size()) {
			return currentIndex + 1;
		} else if(repeatMode == REPEAT_ALL) {
			return 0;
		} else {
			return -1;
		}
	}

	public synchronized void clear() {
		currentIndex = 0;
		queue.clear();
		shuffledQueue.clear();
		shuffleMap.clear();
		reverseShuffleMap.clear();
	}

	/**
	 * reshuffle takes a queue position: the current track's, or in a queue that had no tracks
	 * before, first (the tapped one).
	 */
	private void reshuffleFrom(int first) {
		// shuffleMap.get turns the current shuffled position back into the queue position that
		// reshuffle needs. When there is no map yet, first is already a queue position.
		currentIndex = shuffleMap.size() == 0 ? first : shuffleMap.get(currentIndex);
		reshuffle();
	}

	/**
	 * currentIndex must be a valid queue position. The rebuild puts that track first and leaves
	 * currentIndex at 0.
	 */
	public void reshuffle() {
		shuffledQueue.clear();
		shuffleMap.clear();
		reverseShuffleMap.clear();
		if(queue.isEmpty()) return;

		ArrayList<Episode2> unshuffledQueue = new ArrayList<>(queue);

		Episode2 currentTrack = unshuffledQueue.remove(currentIndex);
		shuffledQueue.add(currentTrack);
		shuffleMap.put(0, currentIndex);
		reverseShuffleMap.put(currentIndex, 0);
		currentIndex = 0;

		// Fisher-Yates shuffle of 0..n-1, where a 0 entry means the slot has not been touched, so
		// each identity value is filled in on first touch.
		int[] shuffler = new int[unshuffledQueue.size()];
		Random rnd = new Random();
		for (int i = shuffler.length - 1; i > 0; i--) {
			int index = rnd.nextInt(i + 1);
			if(shuffler[i] == 0) {
				shuffler[i] = i;
			}
			if(shuffler[index] == 0) {
				shuffler[index] = index;
			}
			int tmp = shuffler[index];
			shuffler[index] = shuffler[i];
			shuffler[i] = tmp;
		}

		int shuffledSize = shuffledQueue.size();
		for(int i  = 0; i < shuffler.length; i++) {
			int from = shuffledSize + i;
			// Shuffler values skip the removed current track, so values at or past its queue
			// position shift up by one. For a queue of 4 with the current track at 1, values 0, 1
			// and 2 map to queue positions 0, 2 and 3.
			int to = shuffler[i] < shuffleMap.get(0) ? shuffler[i] : shuffler[i] + 1;
			shuffleMap.put(from, to);
			reverseShuffleMap.put(to, from);
			shuffledQueue.add(unshuffledQueue.get(shuffler[i]));
		}
	}

	/**
	 * Picks the plural form that matches the count, so a count of 1 gives the singular message.
	 */
	public void showQueuedToast(int totalEnqueued) {
		String msg = context.getResources().getQuantityString(R.plurals.queued_tracks, totalEnqueued, totalEnqueued);
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public synchronized int getSize() {
		return queue.size();
	}
}
