/*
 * Tests the full audio player screen against a playing queue. It covers the title and track
 * details; the next, previous and play/pause buttons; the jump-to dialog and fast-forward seeking;
 * the last playback error; and the queue list's mark, removal, reordering, clearing and shuffle.
 * Playback runs in Robolectric's ShadowMediaPlayer, with AudioSteps starting a media fixture in a
 * temporary folder, tapping tracks and delivering service commands. The After method stops steps
 * before the fixture. The helpers read the queue from App.instance and find the player's fragments
 * by tag.
 */
package com.garsavia.ui.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.garsavia.App;
import com.garsavia.AudioSteps;
import com.garsavia.MediaFixture;
import com.garsavia.R;
import com.garsavia.audioplayer.AudioPlayerService;
import com.garsavia.ui.BrowseCDSActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import app.audio.cache.PlaybackQueue;
import app.browse.dialog.JumpToPositionDialogFragment;
import app.browse.dialog.MixedContentListFragment;
import app.content.Episode2;
import audio.browse.NowPlayingFragment;
import audio.browse.PlaylistFragment;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	MediaFixture fixture;
	AudioSteps steps = new AudioSteps();

	@Before
	public void start() throws Exception {
		fixture = AudioSteps.startServer(tmp.getRoot().toPath(), 3);
	}

	@After
	public void stop() {
		steps.stop();
		fixture.stop();
	}

	/**
	 * Builds the screen through setup with no intent of its own, so what it shows comes from the
	 * queue and player state set up beforehand.
	 */
	static AudioPlayerActivity open() {
		return Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
	}

	static NowPlayingFragment nowPlaying(AudioPlayerActivity screen) {
		return (NowPlayingFragment) screen.getSupportFragmentManager().findFragmentByTag("NOW_PLAYING");
	}

	static String title(AudioPlayerActivity screen) {
		return screen.getSupportActionBar().getTitle().toString();
	}

	/**
	 * Titles in the queue's stored order, which the reorder and remove checks compare against.
	 */
	static List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (Episode2 track : App.instance.getPlaybackQueue().queue) {
			titles.add(track.title);
		}
		return titles;
	}

	/** The row of the queue list marked as playing. */
	static int marked(PlaylistFragment playlist) {
		ListView list = playlist.listView;
		// Returns the only marked row, -1 when no row is marked, and -2 once a second marked row
		// turns up. With rows 0 and 2 both marked, the value goes -1, 0, then -2, so a duplicate
		// mark never passes as a single index.
		int marked = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter rather than read from the ListView, so the
			// result does not depend on which rows are laid out.
			View row = list.getAdapter().getView(i, null, list);
			if (row.findViewById(R.id.imageViewNowPlayingIdicator).getVisibility() == View.VISIBLE) {
				marked = marked == -1 ? i : -2;
			}
		}
		return marked;
	}

	@Test
	public void showsTrackAndItsButtonsCommandTheService() throws Exception {
		steps.playAlbumFrom("Noon");
		AudioPlayerActivity screen = open();
		NowPlayingFragment nowPlaying = nowPlaying(screen);
		assertEquals("Noon", title(screen));
		assertEquals("Noon", nowPlaying.titleView.getText().toString());
		assertEquals("First Light\nThe Quiet Band", nowPlaying.detailsView.getText().toString());
		assertEquals(View.VISIBLE, nowPlaying.seekBarLayout.getVisibility());

		nowPlaying.getView().findViewById(R.id.imageViewNext).performClick();
		steps.deliver();
		// Lets 600 ms of delayed main-thread work run before the new title is read.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals("Track 3", title(screen));
		assertEquals("Track 3", nowPlaying.titleView.getText().toString());

		nowPlaying.getView().findViewById(R.id.imageViewPrevious).performClick();
		steps.deliver();
		assertEquals("Noon", title(screen));

		nowPlaying.playPauseButton.performClick();
		steps.deliver();
		assertFalse(AudioPlayerService.isPlaying());
		nowPlaying.playPauseButton.performClick();
		steps.deliver();
		assertTrue(AudioPlayerService.isPlaying());
	}

	@Test
	public void jumpToSeeksToTheTypedPosition() throws Exception {
		BrowseCDSActivity browse = AudioSteps.browseAudio();
		MixedContentListFragment album = AudioSteps.open(browse, "Albums", "First Light");
		// The track's file is 200 s long; the test's player plays it as long.
		AudioSteps.media.put(AudioSteps.streamOf(AudioSteps.track(album, "Morning")), new ShadowMediaPlayer.MediaInfo(200000, 0));
		AudioSteps.tap(album, "Morning");
		steps.deliver();

		AudioPlayerActivity screen = open();
		shadowOf(screen).clickMenuItem(R.id.menu_item_jump_to);
		ShadowLooper.idleMainLooper();
		JumpToPositionDialogFragment dialog = (JumpToPositionDialogFragment) screen.getSupportFragmentManager().findFragmentByTag(JumpToPositionDialogFragment.TAG);
		EditText input = dialog.inputField;
		// Typed digits are formatted as minutes and seconds, so 0130 becomes 01:30, which is 90 s
		// or 90000 ms.
		input.setText("0130");
		assertEquals("01:30", input.getText().toString());
		dialog.positiveButton.performClick();
		steps.deliver();
		AudioSteps.assertPosition(90000);
		assertTrue(AudioPlayerService.isPlaying());

		// Fast forward moves the bar on by 3 % and seeks there half a second later.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// At 90 s of a 200 s track the bar reads 45, that is 90000 / 200000 of 100.
		assertEquals(45, nowPlaying(screen).seekBar.getProgress());
		screen.onKeyDown(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
		steps.deliver();
		// Fast forward pauses playback first; the seek and resume come only after the 500 ms wait.
		assertFalse(AudioPlayerService.isPlaying());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		steps.deliver();
		// 3 % of 200 s is 6 s, so 90000 ms plus 6000 ms gives 96000.
		AudioSteps.assertPosition(96000);
		assertTrue(AudioPlayerService.isPlaying());
	}

	@Test
	public void lastErrorIsShown() throws Exception {
		BrowseCDSActivity browse = AudioSteps.browseAudio();
		MixedContentListFragment album = AudioSteps.open(browse, "Albums", "First Light");
		// The stream breaks off as soon as it plays.
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(AudioSteps.TRACK_MS, 0);
		// The error fires 10 ms into playback, and the 100 ms idle below runs past it.
		broken.scheduleErrorAtOffset(10, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		AudioSteps.media.put(AudioSteps.streamOf(AudioSteps.track(album, "Noon")), broken);
		AudioSteps.tap(album, "Noon");
		steps.deliver();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertFalse(AudioPlayerService.isPlaying());

		// The screen is opened only after the error, so the message must be kept from the failed
		// playback rather than caught live.
		NowPlayingFragment nowPlaying = nowPlaying(open());
		assertEquals(View.VISIBLE, nowPlaying.errorView.getVisibility());
		assertEquals("The network connection was interrupted", nowPlaying.errorView.getText().toString());
	}

	@Test
	public void queueMarksCurrentAndPlaysRemovesReordersAndClears() throws Exception {
		steps.playAlbumFrom("Noon");
		AudioPlayerActivity screen = open();
		shadowOf(screen).clickMenuItem(R.id.menu_item_playlist);
		ShadowLooper.idleMainLooper();
		PlaylistFragment playlist = (PlaylistFragment) screen.getSupportFragmentManager().findFragmentByTag("PLAYLIST");
		ListView list = playlist.listView;
		// The album's three tracks, queued from Noon, which sits at row 1 between Morning and
		// Track 3.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(1, marked(playlist));

		// Tapping row 2 plays Track 3 and moves the mark with it.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		steps.deliver();
		assertEquals("Track 3", App.instance.getPlaybackQueue().getCurrentTrack().title);
		assertEquals(2, marked(playlist));

		// A drag of the last row to the top, as DynamicListView reports it.
		playlist.adapter.swapItems(2, 0);
		// The swap exchanges rows 0 and 2 of Morning, Noon, Track 3, and the mark follows the
		// playing track to row 0 without changing what plays.
		assertEquals(List.of("Track 3", "Noon", "Morning"), titles());
		assertEquals(0, marked(playlist));
		assertEquals("Track 3", App.instance.getPlaybackQueue().getCurrentTrack().title);

		// Removing row 1, Noon, leaves the playing track at row 0 and playback running.
		screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, AudioSteps.contextItem(R.id.menu_item_remove, 1));
		assertEquals(List.of("Track 3", "Morning"), titles());
		assertEquals(0, marked(playlist));
		steps.deliver();
		assertTrue(AudioPlayerService.isPlaying());

		// Removing the playing track stops it.
		screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, AudioSteps.contextItem(R.id.menu_item_remove, 0));
		steps.deliver();
		assertEquals(List.of("Morning"), titles());
		assertFalse(AudioPlayerService.isPlaying());
		assertEquals(1, list.getAdapter().getCount());

		shadowOf(screen).clickMenuItem(R.id.menu_item_clear);
		steps.deliver();
		assertEquals(0, App.instance.getPlaybackQueue().getSize());
		// With the queue empty, the action bar falls back to the plain player title.
		assertEquals("Audio player", title(screen));
		// The list is refilled by hand so its empty view is checked against the cleared queue.
		playlist.populateList();
		assertEquals(View.VISIBLE, playlist.getView().findViewById(android.R.id.empty).getVisibility());

		playlist.getView().findViewById(R.id.button).performClick();
		Intent browse = shadowOf(screen).getNextStartedActivity();
		assertEquals(BrowseCDSActivity.class.getName(), browse.getComponent().getClassName());
		assertEquals("BROWSE_AUDIO", browse.getAction());
		// The empty view's button starts browse with the BROWSE_AUDIO action and finishes the
		// player.
		assertTrue(screen.isFinishing());
		// Browse, last left on Video, takes that intent to the Audio page.
		PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("browseLastId", "V").commit();
		AudioSteps.awaitPage(Robolectric.buildActivity(BrowseCDSActivity.class, browse).setup().get(), "A");
	}

	@Test
	public void removingFromShuffledQueueKeepsOrderAndMark() throws Exception {
		steps.playAlbumFrom("Noon");
		AudioPlayerActivity screen = open();
		// Shuffle is on before the queue list is opened, yet the list and the queue keep their
		// stored order.
		nowPlaying(screen).shuffleButton.performClick();
		shadowOf(screen).clickMenuItem(R.id.menu_item_playlist);
		ShadowLooper.idleMainLooper();
		PlaylistFragment playlist = (PlaylistFragment) screen.getSupportFragmentManager().findFragmentByTag("PLAYLIST");
		PlaybackQueue queue = App.instance.getPlaybackQueue();
		assertEquals(1, marked(playlist));

		// Removing row 0, Morning, keeps Noon playing and moves its mark from row 1 to row 0.
		screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, AudioSteps.contextItem(R.id.menu_item_remove, 0));
		assertEquals(List.of("Noon", "Track 3"), titles());
		assertEquals("Noon", queue.getCurrentTrack().title);
		assertEquals(0, marked(playlist));
		steps.send("NEXT", null, 0);
		assertEquals("Track 3", queue.getCurrentTrack().title);
		assertEquals(AudioSteps.streamOf(queue.getCurrentTrack()), AudioSteps.playing());
		assertEquals(1, marked(playlist));
		// PLAY_INDEX with an index extra of 0 plays the first row, Noon, even with shuffle on.
		steps.send("PLAY_INDEX", "index", 0);
		assertEquals("Noon", queue.getCurrentTrack().title);
		assertEquals(0, marked(playlist));
	}
}
