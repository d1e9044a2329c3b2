/*
 * Drives the mini player on the browse screen through one track's life: hidden before playback,
 * filled in after a track is tapped, toggled by its play/pause button, opening the full player
 * when tapped, and hidden again on stop. Each test gets a fresh media fixture under a temporary
 * folder. The After method stops the steps helper before the fixture.
 */
package com.garsavia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.garsavia.AudioSteps;
import com.garsavia.MediaFixture;
import com.garsavia.R;
import com.garsavia.audioplayer.AudioPlayerService;
import com.garsavia.ui.audio.AudioPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniPlayerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	MediaFixture fixture;
	AudioSteps steps = new AudioSteps();

	@Before
	public void start() throws Exception {
		fixture = AudioSteps.startServer(tmp.getRoot().toPath(), 2);
	}

	@After
	public void stop() {
		steps.stop();
		fixture.stop();
	}

	@Test
	public void showsPlayingTrackOnBrowseScreenAndOpensPlayer() throws Exception {
		BrowseCDSActivity browse = AudioSteps.browseAudio();
		MiniPlayer mini = (MiniPlayer) browse.getSupportFragmentManager().findFragmentById(R.id.miniPlayerFragment);
		// The fragment view's parent is the panel whose visibility the test follows.
		View panel = (View) mini.getView().getParent();
		assertEquals(View.GONE, panel.getVisibility());

		AudioSteps.tap(AudioSteps.open(browse, "Albums", "First Light"), "Noon");
		steps.deliver();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Noon", mini.mTextViewTitle.getText().toString());
		// The subtitle is the album title and the artist joined by " - ".
		assertEquals("First Light - The Quiet Band", mini.mTextViewSubtitle.getText().toString());
		assertEquals(mini.pauseIcon, mini.mImageButtonPlayPause.getDrawable());

		mini.mImageButtonPlayPause.performClick();
		steps.deliver();
		assertFalse(AudioPlayerService.isPlaying());
		assertEquals(mini.playIcon, mini.mImageButtonPlayPause.getDrawable());

		mini.getView().performClick();
		// Tapping the fragment's own view, not a button, opens the full audio player screen.
		assertEquals(AudioPlayerActivity.class.getName(), shadowOf(browse).getNextStartedActivity().getComponent().getClassName());

		steps.send("STOP", null, 0);
		assertEquals(View.GONE, panel.getVisibility());
	}
}
