/*
 * Opens a video's details page through DetailsPage and checks which player each play choice
 * starts, by reading the intent that the page's activity launched. The player setting and the
 * default quality are set before the page is built, because each test builds its own page and
 * closes it afterwards. One test follows the path through the quality dialog and a help dialog
 * that is shown once.
 */
package app.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.ui.video.DetailsPage;
import com.garsavia.ui.video.VideoPlayerActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;

import app.content.Quality;

@RunWith(RobolectricTestRunner.class)
public class VideoLauncherTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Built by each test after its settings are in place, and closed after each test.
	 */
	private DetailsPage page;

	@After
	public void stop() {
		page.close();
	}

	@Test
	public void playStartsInternalPlayerOnStreamWhenSettingSaysSo() throws Exception {
		// commit writes synchronously, so the page built on the next line already reads INTERNAL.
		PreferenceManager.getDefaultSharedPreferences(App.instance).edit().putString("videoPlayer", "INTERNAL").commit();
		page = new DetailsPage(tmp.newFolder("media").toPath());
		page.tap(100); // Play, in the default quality (LOW)
		Intent intent = page.nextActivity();
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		String url = intent.getDataString();
		// The internal player receives the server stream in LOW quality, with the movie's title as
		// an extra.
		assertTrue(url, url.startsWith(page.streamPrefix()) && url.contains("/LOW?"));
		assertEquals(page.fragment().title, intent.getStringExtra("title"));
		// Reading the URL returns the movie's exact bytes, so the stream is really served.
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(page.movieBytes(), in.readAllBytes());
		}
	}

	@Test
	public void qualityChosenInDialogStartsExternalPlayerAfterOneTimeHelp() throws Exception {
		// With no default quality (the settings listener sets it), the play key asks for one.
		App.instance.defaultQuality = Quality.NONE;
		page = new DetailsPage(tmp.newFolder("media").toPath());
		// The key event goes straight to the activity; with no quality set, it opens the quality
		// dialog.
		page.activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.findViewById(android.R.id.list);
		// Four qualities are offered, and the fourth, at position 3, is the original.
		assertEquals(4, list.getAdapter().getCount());
		TextView original = list.getAdapter().getView(3, null, list).findViewById(android.R.id.title);
		assertTrue(original.getText().toString().startsWith(page.activity.getString(R.string.original)));
		// Clicks position 3 with id 3, then idles the main looper so that the click's posted work
		// runs before the checks.
		list.performItemClick(original, 3, 3);
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());

		// The automatic player setting sends a stream that is not transcoded to another app, after
		// a help that is shown once.
		assertNull(page.nextActivity());
		// The latest dialog is now the help, which must be accepted before any player starts.
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent intent = page.nextActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// An external player receives a plain view intent for any video on the ORIGINAL stream,
		// with the title and a subtitle resource as the first subs entry.
		assertEquals("video/*", intent.getType());
		assertTrue(intent.getDataString().startsWith(page.streamPrefix()));
		assertTrue(intent.getDataString().contains("/ORIGINAL?"));
		assertEquals(page.fragment().title, intent.getStringExtra("title"));
		Uri subs = (Uri) intent.getParcelableArrayExtra("subs")[0];
		assertTrue(subs.toString().contains("/cds/resource/1/SUBTITLE/"));

		// Forgets earlier dialogs, so a null latest dialog below proves that the second play shows
		// no help.
		ShadowAlertDialog.reset();
		page.tap(102); // Play > Original
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The second play sends the same stream URL as the first.
		assertEquals(intent.getDataString(), page.nextActivity().getDataString());
	}
}
