/*
 * Tests the audio cache end to end on an AudioRig whose fixture server holds the album files. With
 * caching on, playing a track starts an AudioDownloadTask and points the MediaPlayer at a local
 * proxy that serves the bytes as they arrive, and the cached file serves later plays. The tests
 * also cover an error while preparing, an ogg file, a token the server refuses with and without a
 * successful renewal, and caching turned off. Results are checked by comparing bytes against the
 * fixture's own files.
 */
package app.audio.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import com.garsavia.App;
import com.garsavia.audioplayer.AudioPlayerService;
import com.garsavia.audioplayer.AudioRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import app.content.BrowseNode;
import app.content.BrowseRequest;
import app.content.Episode2;
import app.content.Quality;

/** The track cache: download while playing through the local proxy, then play from the file. */
@RunWith(RobolectricTestRunner.class)
public class TrackCacheTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private AudioRig rig;
	/**
	 * The fixture's file for track 0, used as the expected bytes and deleted later to show that a
	 * second play uses the cache.
	 */
	private Path morning;

	@Before
	public void setUp() throws Exception {
		rig = new AudioRig(tmp.getRoot().toPath());
		morning = rig.fixture.folder.resolve("Music/The Quiet Band/First Light/01 Morning.wav");
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	private static File cached(Episode2 track) {
		// The cache file keeps the track's server path under audioCacheDir, so its name ends with
		// the source file's extension, as the ogg test checks.
		return new File(AudioPlayerService.audioCacheDir, track.getPath());
	}

	/** What the media player reads from an address, with an optional start offset. */
	private static byte[] read(String url, int from) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A non-zero start sends an open-ended Range header and expects 206; a plain request
		// expects 200.
		if (from > 0) {
			c.setRequestProperty("Range", "bytes=" + from + "-");
		}
		// Ten seconds bounds a stalled proxy, so the test fails instead of hanging.
		c.setReadTimeout(10000);
		assertEquals(from > 0 ? 206 : 200, c.getResponseCode());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
		return out.toByteArray();
	}

	@Test
	public void trackPlayedTwiceIsDownloadedOnceThenPlaysFromTheCache() throws Exception {
		AudioPlayerService service = rig.play(0);
		AudioPlayer player = service.player;
		Episode2 track = player.track;
		AudioDownloadTask download = service.loadTask;
		// Source type 5 here, against 4 when the track is played from the cache and 3 when it
		// streams directly in the tests below.
		assertEquals(5, player.sourceType);
		assertEquals(4, player.state);
		// The player reads the local proxy, which serves the track as the download writes it.
		assertEquals(DataSource.toDataSource(player.proxy.proxyUrl), shadowOf(player.player).getDataSource());
		byte[] original = Files.readAllBytes(morning);
		// A request for another address gets nothing, and the proxy goes on serving.
		HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:" + player.proxy.port + "/other").openConnection();
		other.setReadTimeout(500);
		try {
			other.getResponseCode();
			throw new AssertionError("answered " + other.getResponseCode());
		} catch (java.io.IOException expected) {
		}
		assertArrayEquals(original, read(player.proxy.proxyUrl, 0));
		// Waits for the download to end with result 0, after which the cache file must match the
		// source byte for byte.
		AudioRig.await("download", () -> download.result == 0);
		assertArrayEquals(original, Files.readAllBytes(cached(track).toPath()));
		// A seek asks the proxy for the rest of the file.
		assertArrayEquals(java.util.Arrays.copyOfRange(original, 5000, original.length), read(player.proxy.proxyUrl, 5000));

		// Played again with the server's copy gone: only the cached file can serve it.
		Files.delete(morning);
		service = rig.play(0);
		assertEquals(4, service.player.sourceType);
		assertEquals(4, service.player.state);
		// Playing from the file needs no proxy and no download; lastErrorCode and the absent .dat
		// file beside the cache file are checked as this play leaves them.
		assertNull(service.player.proxy);
		assertEquals(1, service.lastErrorCode);
		assertFalse(new File(cached(track) + ".dat").exists());
	}

	@Test
	public void streamThatBreaksOffWhilePreparingIsRetriedAndPlays() throws Exception {
		// The player gets nothing from the local proxy before the stream breaks off.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, -1));
		AudioPlayerService service = rig.play(0);
		AudioPlayer player = service.player;
		assertEquals(2, player.state);
		// As on a device, a call the player's state doesn't allow throws.
		shadowOf(player.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// A delay of 0 lets the retried prepare complete at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		shadowOf(player.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_SYSTEM);
		// Runs what the error handler posted to the main looper; the same AudioPlayer must then
		// reach state 4 rather than be replaced.
		ShadowLooper.idleMainLooper();
		assertSame(player, service.player);
		assertEquals(4, player.state);
	}

	@Test
	public void oggTrackIsCachedAndServedAsOggAudio() throws Exception {
		// The rig is stopped and built again after the Dusk album is written; the file's twenty
		// thousand zero bytes only need to exist.
		rig.stop();
		Path dusk = Files.createDirectories(tmp.getRoot().toPath().resolve("Music/Solo Fen/Dusk"));
		Files.write(dusk.resolve("01 Ember.ogg"), new byte[20000]);
		rig = new AudioRig(tmp.getRoot().toPath());
		ArrayList<BrowseNode> album = App.instance.cdsClient.fetchAll(new BrowseRequest("A_ALB^ALB_1", "A_ALB", "Dusk", 1),
				App.instance.cdsClient.authParams, null).page.children;
		AudioPlayerService service = rig.play(album, 0);
		assertTrue(cached(service.player.track).getName(), cached(service.player.track).getName().endsWith(".ogg"));
		HttpURLConnection c = (HttpURLConnection) new URL(service.player.proxy.proxyUrl).openConnection();
		// The proxy must serve this track as audio/ogg.
		assertEquals("audio/ogg", c.getContentType());
		c.disconnect();
	}

	@Test
	public void refusedTokenIsRenewedAndTheDownloadRetried() throws Exception {
		String token = App.instance.cdsClient.authToken;
		ArrayList<BrowseNode> tracks = rig.album();
		// From here the server refuses the current token, so the download must renew it before
		// retrying; a different token afterwards shows the renewal happened.
		rig.fixture.server.expireTokens();
		AudioPlayerService service = rig.play(tracks, 0);
		AudioDownloadTask download = service.loadTask;
		AudioRig.await("download", () -> download.result != 1);
		assertEquals(0, (int) download.result);
		assertNotEquals(token, App.instance.cdsClient.authToken);
		assertArrayEquals(Files.readAllBytes(morning), Files.readAllBytes(cached(service.player.track).toPath()));
	}

	@Test
	public void tokenRefusedAfterAFailedRenewalStopsThePlayer() throws Exception {
		ArrayList<BrowseNode> tracks = rig.album();
		rig.fixture.server.expireTokens();
		// The password was changed on the server meanwhile, so no new token is given.
		App.instance.cdsClient.server.hashedPassword = "changed";
		AudioPlayerService service = rig.play(tracks, 0);
		Episode2 track = service.player.track;
		AudioDownloadTask download = service.loadTask;
		AudioRig.await("download", () -> download.result != 1);
		// With renewal failing, the download ends with -1 and error code 3, the service drops its
		// player and no file is left in the cache.
		assertEquals(-1, download.result);
		assertEquals(3, download.errorCode);
		assertEquals(3, service.lastErrorCode);
		assertNull(service.player);
		assertFalse(cached(track).exists());
	}

	@Test
	public void withCachingOffTheTrackStreamsDirectly() throws Exception {
		// Set before play, so the service streams directly: source type 3, no proxy and no
		// download task.
		PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putBoolean("audioPlayerCacheEnabled", false).apply();
		AudioPlayerService service = rig.play(0);
		AudioPlayer player = service.player;
		assertEquals(3, player.sourceType);
		assertNull(player.proxy);
		assertNull(service.loadTask);
		String url = App.instance.cdsClient.buildUrl(player.track.findSource(Quality.ORIGINAL, true).url);
		// The player reads the server URL that cdsClient builds for the original-quality source.
		assertEquals(DataSource.toDataSource(url), shadowOf(player.player).getDataSource());
		assertArrayEquals(Files.readAllBytes(morning), read(url, 0));
		assertFalse(cached(player.track).exists());
	}
}
