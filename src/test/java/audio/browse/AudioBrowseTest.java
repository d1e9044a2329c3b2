/*
 * Browses the audio section of a running server through AudioSteps and checks the pages
 * BrowseCDSActivity shows, the playback queue, and AudioPlayerService. Setup writes a Night Road
 * album into the temporary library before the server starts, so that one album holds a track the
 * server cannot read. Tests tap rows, click options menu items or send context menu items. After
 * each playback action they call steps.deliver before checking the queue and the player.
 */
package audio.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavia.App;
import com.garsavia.AudioSteps;
import com.garsavia.MediaFixture;
import com.garsavia.R;
import com.garsavia.audioplayer.AudioPlayerService;
import com.garsavia.ui.BrowseCDSActivity;
import com.garsavia.ui.audio.AudioPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import app.audio.cache.PlaybackQueue;
import app.browse.dialog.MixedContentListFragment;
import app.content.Episode2;
import app.server.ui.ServerUi;

@RunWith(RobolectricTestRunner.class)
public class AudioBrowseTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	MediaFixture fixture;
	/**
	 * Used by the tests to send player commands and wait on the service, and stopped after each
	 * test.
	 */
	AudioSteps steps = new AudioSteps();
	BrowseCDSActivity activity;

	@Before
	public void start() throws Exception {
		// An album of a track the stand-in can't read and a FLAC one, 5 s at 8 kHz (its STREAMINFO block, no frames).
		Path album = tmp.newFolder("Music", "Solo Fen", "Night Road").toPath();
		// Plain text under an mp3 name, so the server cannot read a length from it.
		Files.write(album.resolve("01 Broken.mp3"), "not audio".getBytes());
		// At offset 18 the long holds 8000 and 40000, and 40000 samples at 8000 per second give
		// the 5 seconds that the page shows as 00:05.
		Files.write(album.resolve("02 Drift.flac"), ByteBuffer.allocate(200).put("fLaC".getBytes()).putInt(0x80000022)
				.putShort((short) 4096).putShort((short) 4096).position(18).putLong(8000L << 44 | 15L << 36 | 40000).array());
		// The album is written first, so the server finds it when it starts.
		fixture = AudioSteps.startServer(tmp.getRoot().toPath(), 3);
		activity = AudioSteps.browseAudio();
	}

	@After
	public void stop() {
		// The player steps are stopped before the server.
		steps.stop();
		fixture.stop();
	}

	/**
	 * Track titles in queue order, so a whole queue can be compared in one assertion.
	 */
	static List<String> titles(PlaybackQueue queue) {
		List<String> titles = new ArrayList<>();
		for (Episode2 track : queue.queue) {
			titles.add(track.title);
		}
		return titles;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void albumShowsHeaderAndNumberedTracksAndTapPlaysFromTrack() throws Exception {
		MixedContentListFragment page = AudioSteps.open(activity, "Albums", "First Light");
		// An album opens in its own fragment type, which has a count header.
		assertTrue(page instanceof AlbumBrowseFragment);
		AlbumBrowseFragment album = (AlbumBrowseFragment) page;
		assertEquals("3 tracks (10:00)", album.countView.getText().toString());
		ListView list = (ListView) album.listView;
		int noon = AudioSteps.row(album, "Noon");
		// Track numbers show with two digits, so Noon is 02.
		assertEquals("02", text(list.getAdapter().getView(noon, null, list), R.id.textViewTrackNumber));

		AudioSteps.tap(album, "Noon");
		AudioPlayerService service = steps.deliver();
		PlaybackQueue queue = App.instance.getPlaybackQueue();
		// Tapping Noon queues the whole album of 3 tracks and starts at Noon; the service plays
		// that track's stream.
		assertEquals(3, queue.getSize());
		assertEquals("Noon", queue.getCurrentTrack().title);
		assertEquals(AudioSteps.streamOf(queue.getCurrentTrack()), AudioSteps.playing());
		assertTrue(AudioPlayerService.isPlaying());
		assertEquals(service, AudioPlayerService.instance);
	}

	@Test
	public void albumWithAnUnreadableTrackOpensWithItsLengthZero() throws Exception {
		AlbumBrowseFragment album = (AlbumBrowseFragment) AudioSteps.open(activity, "Albums", "Night Road");
		// The unreadable track counts as 00:00, so the album total is Drift's 5 seconds alone.
		assertEquals("2 tracks (00:05)", album.countView.getText().toString());
		ListView list = (ListView) album.listView;
		// trim drops the padding around the time text.
		assertEquals("00:00", text(list.getAdapter().getView(AudioSteps.row(album, "Broken"), null, list), R.id.textViewSubtitle).trim());
		assertEquals("00:05", text(list.getAdapter().getView(AudioSteps.row(album, "Drift"), null, list), R.id.textViewSubtitle).trim());
	}

	@Test
	public void albumsShowAsGridOrList() throws Exception {
		MixedContentListFragment albums = AudioSteps.open(activity, "Albums");
		assertTrue(albums instanceof AudioBrowseFragment);
		// Albums open as a grid by default.
		assertTrue(albums.listView instanceof GridView);
		assertTrue(albums.adapter instanceof AlbumGridAdapter);

		// Switching to details builds a new page; grid keeps the old page, because albums is
		// reassigned and the lambda needs an effectively final variable.
		shadowOf(activity).clickMenuItem(R.id.menu_item_view_mode_details);
		MixedContentListFragment grid = albums;
		ServerUi.waitFor("the list", () -> AudioSteps.content(activity) != grid);
		// The list page is awaited under the grid's response id and must then show its rows in a
		// list.
		albums = AudioSteps.awaitPage(activity, grid.response.id);
		assertTrue(albums.listView instanceof ListView);
		assertTrue(albums.adapter instanceof TrackFolderAdapter);
		View row = albums.adapter.getView(AudioSteps.row(albums, "First Light"), null, albums.listView);
		assertEquals("First Light", text(row, R.id.textViewTitle));
	}

	@Test
	public void folderPlaysOrQueuesFromItsMenu() throws Exception {
		MixedContentListFragment folder = AudioSteps.open(activity, "Folders", "Music", "The Quiet Band", "First Light");
		assertTrue(folder instanceof BaseBrowseFragment);
		assertTrue(folder.adapter instanceof TrackFolderAdapter);

		shadowOf(activity).clickMenuItem(R.id.menu_item_play);
		steps.deliver();
		// Play from the folder menu fills the queue with the folder's three files in order and
		// plays the first.
		assertEquals(List.of("01 Morning", "02 Noon", "03 Track 3"), titles(App.instance.getPlaybackQueue()));
		assertEquals(AudioSteps.streamOf(App.instance.getPlaybackQueue().queue.get(0)), AudioSteps.playing());

		// Queue appends the same three again, making 6, and does not move off the current track.
		shadowOf(activity).clickMenuItem(R.id.menu_item_queue);
		steps.deliver();
		assertEquals(6, App.instance.getPlaybackQueue().getSize());
		assertEquals("01 Morning", App.instance.getPlaybackQueue().getCurrentTrack().title);
	}

	@Test
	public void longPressOnAlbumLoadsAndQueuesOrPlaysIt() throws Exception {
		MixedContentListFragment artist = AudioSteps.open(activity, "Artists", "The Quiet Band");
		assertTrue(artist instanceof AudioBrowseFragment);
		int position = AudioSteps.row(artist, "First Light");
		// The album's page isn't loaded yet: it is loaded, then queued, and playback starts.
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, AudioSteps.contextItem(R.id.menu_item_queue, position));
		ServerUi.waitFor("the queue", () -> App.instance.getPlaybackQueue().getSize() == 3);
		// The toast reports how many tracks were added.
		assertEquals("3 tracks added to the playlist", ShadowToast.getTextOfLatestToast());
		steps.deliver();
		assertEquals("Morning", App.instance.getPlaybackQueue().getCurrentTrack().title);
		assertTrue(AudioPlayerService.isPlaying());

		// Moves playback on, so the play choice below must start from Morning again.
		steps.send("NEXT", null, 0);
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, AudioSteps.contextItem(R.id.menu_item_play, position));
		steps.deliver();
		// Play leaves exactly the album in the queue, not the album added to it, and restarts at
		// its first track.
		assertEquals(List.of("Morning", "Noon", "Track 3"), titles(App.instance.getPlaybackQueue()));
		assertEquals("Morning", App.instance.getPlaybackQueue().getCurrentTrack().title);
		assertTrue(AudioPlayerService.isPlaying());
	}

	@Test
	public void queueingWhileShuffledKeepsTheCurrentTrack() throws Exception {
		MixedContentListFragment album = AudioSteps.open(activity, "Albums", "First Light");
		AudioSteps.tap(album, "Noon");
		steps.deliver();
		// Opens the player screen and turns shuffle on while Noon plays.
		AudioPlayerActivity screen = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
		((NowPlayingFragment) screen.getSupportFragmentManager().findFragmentByTag("NOW_PLAYING")).shuffleButton.performClick();

		shadowOf(activity).clickMenuItem(R.id.menu_item_queue);
		steps.deliver();
		PlaybackQueue queue = App.instance.getPlaybackQueue();
		// Queueing while shuffled still appends three tracks, and Noon stays the current and
		// playing track.
		assertEquals(6, queue.getSize());
		assertEquals("Noon", queue.getCurrentTrack().title);
		assertEquals(AudioSteps.streamOf(queue.getCurrentTrack()), AudioSteps.playing());
	}
}
