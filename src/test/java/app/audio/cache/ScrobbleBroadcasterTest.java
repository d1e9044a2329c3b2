/*
 * Checks the play-state broadcasts of the audio player service. Each test gets an AudioRig over a
 * fresh temporary folder, plays track 0 and sends the play/pause action. It then reads the intents
 * Robolectric recorded for the app, keeping only those with the play-state action. With the
 * setting on, two are expected, in order; with it off, none.
 */
package app.audio.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.garsavia.audioplayer.AudioPlayerService;
import com.garsavia.audioplayer.AudioRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Scrobbling: with the setting on, play-state changes are broadcast with the track's fields. */
@RunWith(RobolectricTestRunner.class)
public class ScrobbleBroadcasterTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private AudioRig rig;

	@Before
	public void setUp() throws Exception {
		rig = new AudioRig(tmp.getRoot().toPath());
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	private List<Intent> scrobbles() {
		List<Intent> found = new ArrayList<>();
		// Robolectric records every broadcast sent from the app context, in order; filtering by
		// action keeps other broadcasts from changing the counts below.
		for (Intent i : shadowOf(rig.app).getBroadcastIntents()) {
			if ("com.adam.aslfms.notify.playstatechanged".equals(i.getAction())) {
				found.add(i);
			}
		}
		return found;
	}

	@Test
	public void withScrobblingOnPlayAndPauseAreBroadcastWithTheTrack() throws Exception {
		// Set before the player starts, as a setting kept from an earlier run is.
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("audioPlayerScrobbleTracks", true).apply();
		rig.play(0);
		rig.command(new Intent("com.garsavia.audioplayer.PLAY_PAUSE", null, rig.app, AudioPlayerService.class));
		List<Intent> sent = scrobbles();
		// One broadcast for the start, with state 0, and one for the pause, with state 2; the
		// fields are those of the fixture's first track.
		assertEquals(2, sent.size());
		Intent start = sent.get(0);
		assertEquals(0, start.getIntExtra("state", -1));
		assertEquals("Morning", start.getStringExtra("track"));
		assertEquals("The Quiet Band", start.getStringExtra("artist"));
		assertEquals("First Light", start.getStringExtra("album"));
		assertEquals(1, start.getIntExtra("track-number", -1));
		assertEquals("com.garsavia", start.getStringExtra("app-package"));
		assertEquals(2, sent.get(1).getIntExtra("state", -1));
	}

	@Test
	public void withScrobblingOffNothingIsBroadcast() throws Exception {
		rig.play(0);
		rig.command(new Intent("com.garsavia.audioplayer.PLAY_PAUSE", null, rig.app, AudioPlayerService.class));
		// The player still reaches the state the toggle leads to, so the empty list comes from the
		// setting and not from a player that never ran.
		assertEquals(5, rig.service.get().player.state);
		assertTrue(scrobbles().isEmpty());
	}
}
