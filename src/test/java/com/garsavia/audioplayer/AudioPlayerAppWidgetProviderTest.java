/*
 * Robolectric test of the large and small home-screen widgets. It creates one of each through the
 * shadow AppWidgetManager, plays the first track with AudioRig, and checks the text both show.
 * Each press on a next, previous or play/pause button starts a service command, which
 * deliverStartedCommands hands to the service before the widgets are read again.
 */
package com.garsavia.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.garsavia.App;
import com.garsavia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The home-screen widgets: they show the track and state, and their buttons drive the service. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerAppWidgetProviderTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private AudioRig rig;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() throws Exception {
		rig = new AudioRig(tmp.getRoot().toPath());
		widgets = shadowOf(AppWidgetManager.getInstance(rig.app));
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetsShowTheTrackAndTheirButtonsDriveTheService() throws Exception {
		int large = widgets.createWidget(AudioPlayerAppWidgetProviderLarge.class, R.layout.appwidget_audio_player_large);
		int small = widgets.createWidget(AudioPlayerAppWidgetProviderSmall.class, R.layout.appwidget_audio_player_small);
		// With nothing playing, the text line shows the empty-playlist message and the title is
		// hidden.
		assertEquals(rig.app.getString(R.string.empty_playlist), text(widgets.getViewFor(large), R.id.text));
		assertEquals(View.GONE, widgets.getViewFor(large).findViewById(R.id.title).getVisibility());

		rig.play(0);
		for (int id : new int[] {large, small}) {
			assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.title).getVisibility());
			assertEquals("Morning", text(widgets.getViewFor(id), R.id.title));
			assertEquals("First Light - The Quiet Band", text(widgets.getViewFor(id), R.id.text));
		}

		// Buttons are pressed on the small and large widgets in turn, so both providers' buttons
		// are exercised; each press must start exactly one command.
		widgets.getViewFor(small).findViewById(R.id.imageViewNext).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, rig.deliverStartedCommands());
		assertEquals(1, App.instance.getPlaybackQueue().currentIndex);
		// Next moves the queue to index 1, the second track, and the large widget follows even
		// though the press came from the small one.
		assertEquals("Noon", text(widgets.getViewFor(large), R.id.title));

		widgets.getViewFor(large).findViewById(R.id.imageViewPrevious).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, rig.deliverStartedCommands());
		assertEquals("Morning", text(widgets.getViewFor(small), R.id.title));

		widgets.getViewFor(large).findViewById(R.id.imageViewPlayPause).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, rig.deliverStartedCommands());
		assertEquals(5, rig.service.get().player.state);
	}
}
