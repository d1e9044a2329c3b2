/*
 * Runs the audio player screen: it hosts the now-playing fragment, slides a playlist fragment in
 * and out over it, and sends player commands to the audio player service as intents. The action
 * bar title and the playlist's highlighted row follow the app's playback queue through
 * onAudioTrackChanged. That method is an event bus subscriber while the activity is resumed, and
 * it is also called directly from onCreate, onResume and the clear action. Fragments are found
 * again by the tags "NOW_PLAYING" and "PLAYLIST", so every add and lookup must use the same
 * strings. The repeat, shuffle and seek keys act on the now-playing fragment's state directly.
 */
package com.garsavia.ui.audio;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.audioplayer.AudioPlayerService;
import com.garsavia.ui.WhyPayActivity;
import com.garsavia.ui.settings.SettingsActivity;
import com.squareup.otto.Subscribe;

import app.content.BrowseNode;
import app.content.Episode2;

import app.browse.dialog.BaseThemedActivity;
import app.browse.dialog.JumpToPositionDialogFragment;

import audio.browse.NowPlayingFragment;
import audio.browse.PlaylistFragment;

import app.audio.cache.PlaybackQueue;

import app.util3.AppUtils;

public class AudioPlayerActivity extends BaseThemedActivity implements JumpToPositionDialogFragment.PositionListener {
	/**
	 * Set once in onCreate from the current orientation; it picks left-sliding playlist animations
	 * in landscape and top-sliding ones otherwise.
	 */
	public boolean isLandscape = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setupActivity(savedInstanceState, R.layout.activity_audio_player, false);
		
		// When not logged in, the browse screen opens, this activity finishes, and the early
		// return means no fragment is added and no title is set.
		if (!App.instance.isLoggedIn()) {
			AppUtils.openBrowseAndFinish(this);
			return;
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		// Null only on first creation; after a recreation the fragment manager restores
		// NOW_PLAYING itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(R.id.contentFragmentNowPlaying, new NowPlayingFragment(), "NOW_PLAYING");
			transaction.commit();
		}
		
		// The event argument is unused, so null just triggers a title refresh from the queue.
		onAudioTrackChanged(null);
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_audio_player, menu);

		// hide Donate item in the paid version
		if (!App.appFlag) {
			menu.findItem(R.id.menu_item_donate).setVisible(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consume = false;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first closes an open playlist. With no playlist, control falls into the shared
			// case, but no inner branch matches KEYCODE_BACK, so consume stays false and super
			// handles back normally.
			if (hidePlaylist()) {
				return true;
			}
			// fall through
			
		case KeyEvent.KEYCODE_R: // repeat
		case KeyEvent.KEYCODE_S: // shuffle
		case KeyEvent.KEYCODE_MEDIA_REWIND: // seek back
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: // seek forward
			// If the now-playing fragment is not attached yet, nothing is consumed and every one
			// of these keys goes to super.
			FragmentManager manager = getSupportFragmentManager();
			NowPlayingFragment nowPlaying = (NowPlayingFragment) manager.findFragmentByTag("NOW_PLAYING");
			if (nowPlaying != null) {
				if (keyCode == KeyEvent.KEYCODE_R) {
					nowPlaying.cycleRepeatMode();
					consume = true;

				} else if (keyCode == KeyEvent.KEYCODE_S) {
					nowPlaying.toggleShuffle();
					consume = true;

				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
					// Seeking needs a current track that is not live and seeking not disabled.
					// The key is consumed even when it is ignored.
					if (!nowPlaying.seekDisabled && nowPlaying.currentTrack != null && !nowPlaying.currentTrack.live) {
						nowPlaying.seeking = true;
						// Each press moves 3 progress units. Clamped at the end: progress 99 gives 102,
						// which becomes 100.
						int newProgress = nowPlaying.seekBar.getProgress() + 3;
						if (newProgress > 100) {
							newProgress = 100;
						}
						nowPlaying.seekBar.setProgress(newProgress);
						nowPlaying.pauseIfPlaying();
					}
					consume = true;

				} else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
					if (!nowPlaying.seekDisabled && nowPlaying.currentTrack != null && !nowPlaying.currentTrack.live) {
						nowPlaying.seeking = true;
						// Rewind mirrors fast forward. For example, progress 2 gives -1, which is
						// clamped to 0.
						int newProgress = nowPlaying.seekBar.getProgress() - 3;
						if (newProgress < 0) {
							newProgress = 0;
						}
						nowPlaying.seekBar.setProgress(newProgress);
						nowPlaying.pauseIfPlaying();
					}
					consume = true;
				}
			}
		}
		
		// Every key handled above returns true. Any key left over, including back with no
		// playlist, goes to the default handling.
		if (consume) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == R.id.menu_item_playlist) {
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			
			// The playlist item toggles the fragment. setCustomAnimations takes (enter, exit), so
			// removal sets only an exit animation and adding sets only an enter animation.
			Fragment playlist = manager.findFragmentByTag("PLAYLIST");
			if (playlist != null) {
				transaction.setCustomAnimations(0, isLandscape ? R.anim.slide_out_left : R.anim.slide_out_top);
				transaction.remove(playlist);

			} else {
				transaction.setCustomAnimations(isLandscape ? R.anim.slide_in_left : R.anim.slide_in_top, 0);
				transaction.add(R.id.contentFragmentPlaylist, new PlaylistFragment(), "PLAYLIST");
			}
			
			transaction.commit();
			
		} else if (id == R.id.menu_item_jump_to) {
			FragmentManager manager = getSupportFragmentManager();
			String tag = JumpToPositionDialogFragment.TAG;
			// A dialog already showing under this tag blocks a second one, so repeated taps do
			// nothing. The "duration" argument is left out when the queue has no current track.
			if (manager.findFragmentByTag(tag) == null) {
				Episode2 track = App.instance.getPlaybackQueue().getCurrentTrack();
				Bundle arguments = new Bundle();
				if (track != null) {
					arguments.putInt("duration", track.duration);
				}
				JumpToPositionDialogFragment dialog = new JumpToPositionDialogFragment();
				dialog.setArguments(arguments);
				dialog.show(manager, tag);
			}

		} else if (id == android.R.id.home) {
			// Up behaves like back: it first closes the playlist and leaves for the browse screen
			// only when no playlist was open.
			if (!hidePlaylist()) {
				AppUtils.openBrowseAndFinish(this); 
			}

		} else if (id == R.id.menu_item_settings) {
			startActivity(new Intent(getApplicationContext(), SettingsActivity.class));

		} else if (id == R.id.menu_item_exit) {
			// The exit intent is sent only if the service is running, but the activity finishes in
			// both cases.
			if (AudioPlayerService.instance != null) {
				Intent intent = new Intent("com.garsavia.audioplayer.EXIT", null, this, AudioPlayerService.class);
				startService(intent);
			}
			finish();

		} else if (id == R.id.menu_item_donate) {
			// The flag is refreshed before it is tested. If it is still set, the WhyPay screen
			// opens. Otherwise the activity is recreated, so onCreateOptionsMenu runs again and
			// hides the donate item.
			AppUtils.updateAppFlag(App.instance);
			if (App.appFlag) {
				startActivity(new Intent(this, WhyPayActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			} else {
				Toast.makeText(this, R.string.donate_thankyou, Toast.LENGTH_LONG).show();
				recreate();
			}

		} else if (id == R.id.menu_item_clear) {
			// Stops playback, empties the queue, then refreshes the title. With a size of 0 the
			// title falls back to the audio_player string.
			Intent intent = new Intent("com.garsavia.audioplayer.STOP", null, this, AudioPlayerService.class);
			startService(intent);
			App.instance.getPlaybackQueue().clear();
			onAudioTrackChanged(null);

		} else {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	@Override
	public void onPause() {
		// Unregistering here pairs with the register in onResume, so no track events reach a
		// paused activity.
		App.instance.eventBus.unregister(this);
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.menu_item_jump_to);
		// Jump-to is offered only when buffering is at 100. A missing service or player counts as
		// 0, which hides the item.
		int bufferPercent = AudioPlayerService.instance != null && AudioPlayerService.instance.player != null ? AudioPlayerService.instance.player.bufferPercent : 0;
		menuItem.setVisible(bufferPercent == 100);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		App.instance.eventBus.register(this);
		// Events posted while paused were missed, so the state is read from the queue right after
		// registering.
		onAudioTrackChanged(null);
	}
	
	@Subscribe
	public void onAudioTrackChanged(AudioPlayerService.TrackChangedEvent event) {
		BrowseNode node = App.instance.getPlaybackQueue().getCurrentTrack();
		// The track title is used only when the queue is non-empty and has a current track;
		// otherwise the generic player title is shown.
		if (App.instance.getPlaybackQueue().getSize() > 0 && node != null) {
			getSupportActionBar().setTitle(node.title);
		} else {
			getSupportActionBar().setTitle(R.string.audio_player);
		}

		PlaylistFragment playlist = (PlaylistFragment) getSupportFragmentManager().findFragmentByTag("PLAYLIST");
		// The playlist may be closed, or its adapter not built yet; in either case only the title
		// is updated.
		if (playlist != null && playlist.adapter != null) {
			PlaybackQueue queue = App.instance.getPlaybackQueue();
			int playingIndex;
			// map the queue position through the shuffle order when shuffling
			synchronized (queue) {
				// The lock makes the shuffle flag, map and index read as one consistent snapshot.
				// For example, with shuffle on, currentIndex 2 and shuffleMap.get(2) returning 5,
				// row 5 is highlighted.
				playingIndex = queue.shuffle ? queue.shuffleMap.get(queue.currentIndex) : queue.currentIndex;
			}
			playlist.adapter.playingIndex = playingIndex;
			playlist.adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPositionChosen(long position) {
		// Called by the jump dialog with the chosen position. It is sent as an int "position"
		// extra in a SEEK intent, and nothing is sent when the queue has no current track.
		BrowseNode track = App.instance.getPlaybackQueue().getCurrentTrack();
		if (track != null) {
			Intent intent = new Intent("com.garsavia.audioplayer.SEEK", null, this, AudioPlayerService.class);
			intent.putExtra("position", (int) position);
			startService(intent);
		}
	}
	
	/**
	 * Returns true only when a playlist fragment was found and removed. Back and Up use this
	 * result to close the playlist instead of leaving the screen.
	 */
	public boolean hidePlaylist() {
		FragmentManager manager = getSupportFragmentManager();
		Fragment playlist = manager.findFragmentByTag("PLAYLIST");
		if (playlist != null) {
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.setCustomAnimations(0, isLandscape ? R.anim.slide_out_left : R.anim.slide_out_top);
			transaction.remove(playlist);
			transaction.commit();
			return true;

		} else {
			return false;
		}
	}
}
