/*
 * Checks the cast helper against a simulated Cast session: connecting sends three setup messages
 * on the app's data channel. Playing from the details page then loads the video on the device and
 * opens the expanded controls. Once the session ends, commands are not sent and Play starts the
 * phone's own player. A `DetailsPage` on a fresh media folder is built before each test and closed
 * after it.
 */
package app.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.ui.ExpandedControlsActivity;
import com.garsavia.ui.video.DetailsPage;
import com.garsavia.ui.video.VideoPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CastHelperTest {
	/**
	 * The custom namespace the helper sends its JSON commands on; sent messages are read back per
	 * channel.
	 */
	private static final String CHANNEL = "urn:x-cast:com.garsavia.cast.data";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private DetailsPage page;

	@Before
	public void openDetails() throws Exception {
		page = new DetailsPage(tmp.newFolder("media").toPath());
	}

	@After
	public void stop() {
		// Ends any session on the shared Cast context so it is not connected at the start of the
		// next test.
		CastContext.getSharedInstance(App.instance).getSessionManager().endCurrentSession(true);
		page.close();
	}

	private CastSession connect() {
		return CastContext.getSharedInstance(App.instance).getSessionManager().startSession(new CastDevice("Living room"));
	}

	@Test
	public void playSendsVideoToConnectedDeviceAndOpensExpandedControls() throws Exception {
		CastSession session = connect();
		assertTrue(CastHelper.isConnected());
		// On connect the helper sends, in order, debug off, the sender's name and version, and the
		// full-version flag, which is the negation of `App.appFlag`.
		assertEquals(Arrays.asList("{\"command\":\"setDebug\",\"args\":[false]}",
				"{\"command\":\"setSenderVersionInfo\",\"args\":[\"" + App.instance.getString(R.string.app_name) + " 5.3 (2100254; production; release)\"]}",
				"{\"command\":\"setFullVersion\",\"args\":[" + !App.appFlag + "]}"),
				session.getSentMessages(CHANNEL));

		page.tap(100); // Play
		// Polls for up to 20 seconds, idling the main looper each time, until the remote client
		// has media loaded.
		long deadline = System.currentTimeMillis() + 20000;
		while (session.getRemoteMediaClient().getMediaInfo() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		MediaInfo media = session.getRemoteMediaClient().getMediaInfo();
		assertEquals(page.fragment().video.title, media.getMetadata().getString(MediaMetadata.KEY_TITLE));
		assertTrue(media.getContentId().startsWith(page.streamPrefix()));
		// The content URL is a stream under the page's prefix with a "/LOW?" path.
		assertTrue(media.getContentId().contains("/LOW?"));
		JSONObject custom = media.getCustomData();
		// Custom data carries the clip id, the server's database id, the transcoding flag and a
		// subtitle URL for resource 1.
		assertEquals("V_M^MI_1", custom.getString("id"));
		assertEquals(App.instance.cdsClient.databaseId, custom.getString("serverDatabaseId"));
		assertFalse(custom.getBoolean("transcoded"));
		assertTrue(custom.getString("subtitlesUrl").contains("/cds/resource/1/SUBTITLE/"));
		assertTrue(session.getRemoteMediaClient().isPlaying());

		// Casting also starts the expanded controls, which is built from that intent and shows the
		// same title.
		Intent controls = page.nextActivity();
		assertEquals(ExpandedControlsActivity.class.getName(), controls.getComponent().getClassName());
		ExpandedControlsActivity expanded = Robolectric.buildActivity(ExpandedControlsActivity.class, controls).setup().get();
		assertEquals(media.getMetadata().getString(MediaMetadata.KEY_TITLE),
				((TextView) expanded.findViewById(R.id.textViewTitle)).getText().toString());
		// Pressing play/pause on the controls pauses the remote client.
		expanded.playPauseButton.performClick();
		assertFalse(session.getRemoteMediaClient().isPlaying());
	}

	@Test
	public void withTheDeviceGonePlayStaysOnThePhone() {
		CastSession session = connect();
		// Ending the session straight after connecting leaves the helper disconnected.
		CastContext.getSharedInstance(App.instance).getSessionManager().endCurrentSession(true);
		assertFalse(CastHelper.isConnected());
		CastHelper.sendMessage(CastHelper.buildCommand("pause", true));
		// Still only the three setup messages: the pause command was not sent on the ended
		// session.
		assertEquals(3, session.getSentMessages(CHANNEL).size());

		// With the internal player chosen, Play opens `VideoPlayerActivity` and the device gets no
		// media.
		PreferenceManager.getDefaultSharedPreferences(App.instance).edit().putString("videoPlayer", "INTERNAL").commit();
		page.tap(100);
		assertEquals(VideoPlayerActivity.class.getName(), page.nextActivity().getComponent().getClassName());
		assertNull(session.getRemoteMediaClient().getMediaInfo());
	}
}
