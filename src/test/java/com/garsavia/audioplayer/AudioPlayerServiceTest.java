/*
 * Drives the audio player service through AudioSteps against a server started with four tracks
 * (Morning, Noon, Track 3, Track 4), checking commands, audio focus, track-end advance, repeat
 * modes and shuffle. Each test starts playback with playAlbumFrom and then stores the app-wide
 * PlaybackQueue in queue. current and assertPlaying read that field, so it must be set before they
 * are called. A track end is produced by idling the main looper past the track length. Repeat and
 * shuffle are switched by tapping the real player-screen buttons, so the stored preferences are
 * checked as well.
 */
package com.garsavia.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.garsavia.App;
import com.garsavia.AudioSteps;
import com.garsavia.MediaFixture;
import com.garsavia.R;
import com.garsavia.ui.audio.AudioPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;
import java.util.HashSet;
import java.util.Set;

import app.audio.cache.PlaybackQueue;
import audio.browse.NowPlayingFragment;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	MediaFixture fixture;
	AudioSteps steps = new AudioSteps();
	PlaybackQueue queue;

	@Before
	public void start() throws Exception {
		// The 4 gives the four tracks that every test here expects to find in the album.
		fixture = AudioSteps.startServer(tmp.getRoot().toPath(), 4);
	}

	@After
	public void stop() {
		steps.stop();
		fixture.stop();
	}

	String current() {
		return queue.getCurrentTrack().title;
	}

	/** The track now playing is the queue's current one, streamed from the stand-in. */
	void assertPlaying(String title) {
		// Checks three things: the queue's current title, that the media player was handed that
		// track's stream, and the service's static playing flag.
		assertEquals(title, current());
		assertEquals(AudioSteps.streamOf(queue.getCurrentTrack()), AudioSteps.playing());
		assertTrue(AudioPlayerService.isPlaying());
	}

	/** Lets the current track play to its end in the test's MediaPlayer. */
	void playToEnd() {
		// Idles 100 ms beyond the track length, so that the player's completion falls within the
		// idled span.
		ShadowLooper.idleMainLooper(AudioSteps.TRACK_MS + 100, TimeUnit.MILLISECONDS);
	}

	/** The player screen's repeat or shuffle button, as the user taps it. */
	void tapPlayerButton(int id) {
		// A new AudioPlayerActivity is set up on each call, and the button is clicked inside the
		// NowPlayingFragment tagged NOW_PLAYING, so the click goes through the same handler a
		// user's tap would.
		AudioPlayerActivity screen = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
		NowPlayingFragment nowPlaying = (NowPlayingFragment) screen.getSupportFragmentManager().findFragmentByTag("NOW_PLAYING");
		nowPlaying.getView().findViewById(id).performClick();
	}

	@Test
	public void commandsPlayPauseStepSeekStopAndExit() throws Exception {
		AudioPlayerService service = steps.playAlbumFrom("Noon");
		queue = App.instance.getPlaybackQueue();
		assertPlaying("Noon");

		// Pausing is checked both on the service flag and on the shadow MediaPlayer, so a flag
		// that disagrees with the player fails the test.
		steps.send("PLAY_PAUSE", null, 0);
		assertFalse(AudioPlayerService.isPlaying());
		assertFalse(AudioSteps.mediaPlayer().isReallyPlaying());
		steps.send("PLAY_PAUSE", null, 0);
		assertPlaying("Noon");
		// PAUSE_IF_PLAYING pauses while playing, and PLAY resumes the same track.
		steps.send("PAUSE_IF_PLAYING", null, 0);
		assertFalse(AudioPlayerService.isPlaying());
		steps.send("PLAY", null, 0);
		assertPlaying("Noon");

		// A call takes the audio focus for a while, then gives it back.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		// A transient loss pauses playback, and the gain that follows resumes it on the same
		// track.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(AudioPlayerService.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertPlaying("Noon");

		// NEXT and PREVIOUS move one place in queue order: Noon to Track 3, then back again.
		steps.send("NEXT", null, 0);
		assertPlaying("Track 3");
		steps.send("PREVIOUS", null, 0);
		assertPlaying("Noon");
		// The last track's file is 200 s long; the test's player plays it as long.
		AudioSteps.media.put(AudioSteps.streamOf(queue.queue.get(3)), new ShadowMediaPlayer.MediaInfo(200000, 0));
		steps.send("PLAY_INDEX", "index", 3);
		assertPlaying("Track 4");

		// The position extra is in seconds (30 gives 30000 ms), and percentage is a share of the
		// length: 25 % of 200000 ms is 50000 ms.
		steps.send("SEEK", "position", 30);
		AudioSteps.assertPosition(30000);
		assertTrue(AudioPlayerService.isPlaying());
		steps.send("SEEK", "percentage", 25);
		AudioSteps.assertPosition(50000);
		// A seek past the end stops 5 s before it.
		steps.send("SEEK", "position", 199);
		AudioSteps.assertPosition(195000);

		// STOP releases the player, leaving player null, while the service keeps running; only
		// EXIT makes it stop itself.
		steps.send("STOP", null, 0);
		assertNull(service.player);
		assertFalse(AudioPlayerService.isPlaying());
		assertFalse(shadowOf(service).isStoppedBySelf());
		steps.send("EXIT", null, 0);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void trackEndPlaysNextAndStopsAtQueueEndWithRepeatOff() throws Exception {
		AudioPlayerService service = steps.playAlbumFrom("Track 3");
		queue = App.instance.getPlaybackQueue();
		// From Track 3 the end advances to Track 4, the last of the four.
		playToEnd();
		assertPlaying("Track 4");
		// Next at the end of the queue does nothing without repeat.
		steps.send("NEXT", null, 0);
		assertPlaying("Track 4");
		// With repeat off, the end of the last track stops playback, and the service stops itself.
		playToEnd();
		assertFalse(AudioPlayerService.isPlaying());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void repeatSingleReplaysAndRepeatAllWraps() throws Exception {
		steps.playAlbumFrom("Track 4");
		queue = App.instance.getPlaybackQueue();
		// Each tap moves repeat one step through SINGLE, ALL and OFF, in that order, stored under
		// audioPlayerRepeat.
		tapPlayerButton(R.id.imageViewRepeat);
		assertEquals("SINGLE", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("audioPlayerRepeat", null));
		// With SINGLE, the end of Track 4 plays Track 4 again.
		playToEnd();
		assertPlaying("Track 4");

		tapPlayerButton(R.id.imageViewRepeat);
		assertEquals("ALL", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("audioPlayerRepeat", null));
		// With ALL, NEXT wraps from the last track to the first, PREVIOUS wraps from the first to
		// the last, and a track end wraps as well.
		steps.send("NEXT", null, 0);
		assertPlaying("Morning");
		steps.send("PREVIOUS", null, 0);
		assertPlaying("Track 4");
		playToEnd();
		assertPlaying("Morning");

		tapPlayerButton(R.id.imageViewRepeat);
		assertEquals("OFF", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("audioPlayerRepeat", null));
	}

	@Test
	public void shuffledTapPlaysEveryTrackOfTheAlbum() throws Exception {
		// commit writes the preference at once, so it is stored before playAlbumFrom starts the
		// shuffled queue.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("audioPlayerShuffle", true).commit();
		steps.playAlbumFrom("Track 3");
		queue = App.instance.getPlaybackQueue();
		assertPlaying("Track 3");
		Set<String> played = new HashSet<>();
		// The loop's update step runs playToEnd after each add. That gives four titles over four
		// track ends, and a set of size 4 shows that no track played twice and none was skipped.
		for (int i = 0; i < 4; i++, playToEnd()) {
			played.add(current());
		}
		assertEquals(4, played.size());
	}

	@Test
	public void shufflePlaysEachTrackOnceAndListPositionsStayQueuePositions() throws Exception {
		steps.playAlbumFrom("Noon");
		queue = App.instance.getPlaybackQueue();
		// Turning shuffle on during playback keeps the current track.
		tapPlayerButton(R.id.imageViewShuffle);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("audioPlayerShuffle", false));
		assertEquals("Noon", current());

		Set<String> played = new HashSet<>();
		played.add(current());
		for (int i = 0; i < 3; i++) {
			steps.send("NEXT", null, 0);
			assertTrue(AudioPlayerService.isPlaying());
			played.add(current());
		}
		assertEquals(4, played.size());
		String last = current();
		// Once all four tracks have played, and with repeat off, NEXT stays on the last one.
		steps.send("NEXT", null, 0);
		assertEquals(last, current());

		// The queue list shows tracks in queue order; its positions play those tracks.
		for (int i = 0; i < 4; i++) {
			steps.send("PLAY_INDEX", "index", i);
			assertPlaying(queue.queue.get(i).title);
		}

		steps.send("PLAY_INDEX", "index", 2);
		// Turning shuffle off at index 2 keeps Track 3, and NEXT then follows queue order to Track
		// 4.
		tapPlayerButton(R.id.imageViewShuffle);
		assertFalse(queue.shuffle);
		assertEquals("Track 3", current());
		steps.send("NEXT", null, 0);
		assertPlaying("Track 4");
	}
}
