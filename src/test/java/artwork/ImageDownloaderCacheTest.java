/*
 * Builds an ImageDownloader the way ImageLoader does and loads server images with it, comparing
 * the bytes with the files in the fixture's Pictures/Holiday folder. Caching shows in two ways:
 * files appear in the thumbnail and image cache dirs, and loads still succeed after the server
 * stops. Denying storage permission must leave the cache empty. A one-connection local socket
 * serves a cut-off HTTP body, to show that a failed download leaves nothing for a cache-only load.
 */
package artwork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.garsavia.App;
import com.garsavia.MediaFixture;
import com.garsavia.ui.image.ImageFolder;
import com.squareup.picasso.Downloader;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import app.log.ErrorLogger;

/** Server images: fetched once, then served from the server's thumbnail and image caches. */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderCacheTest {
	/** The stand-in's thumbnail of beach.jpg and full image of hills.jpg. */
	private static final String THUMBNAIL = "/cds/resource/4/COVER_IMAGE/JPEG_TN-0/ORIGINAL?v=1";
	/**
	 * Cache file names come from the hashCode of the whole string, query included, so these exact
	 * strings must be used both to load and to find the files.
	 */
	private static final String IMAGE = "/cds/resource/5/MEDIA_ITEM/JPEG_LRG-0/ORIGINAL?v=1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set inside each test, so stop skips it when a test never got that far.
	 */
	private MediaFixture fixture;

	@After
	public void stop() {
		if (fixture != null) {
			fixture.stop();
		}
	}

	/** A downloader on the logged-in server's caches, as ImageLoader makes one. */
	private static ImageDownloader downloader() {
		// Needs a logged-in client, because its databaseId names the per-server thumbnail and
		// image dirs; the metadata dir is shared under all.
		String server = App.instance.cdsClient.databaseId;
		return new ImageDownloader(App.instance, App.instance.cdsClient, ErrorLogger.getCacheDir("ThumbnailCache", server),
				ErrorLogger.getCacheDir("ImageCache", server), ErrorLogger.getCacheDir("OnlineMetadataCache/all"));
	}

	private static byte[] load(ImageDownloader downloader, String url) throws Exception {
		// false lets the load go to the network; the try closes the stream after reading.
		Downloader.Response response = downloader.load(Uri.parse(url), false);
		try (InputStream in = response.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private byte[] served(String name) throws Exception {
		// The source file on the server's side, to compare with what was loaded.
		return Files.readAllBytes(fixture.folder.resolve("Pictures/Holiday/" + name));
	}

	@Test
	public void fetchesFromTheServerOnceThenServesFromTheServersCaches() throws Exception {
		fixture = ImageFolder.start(tmp.getRoot().toPath());
		ImageDownloader downloader = downloader();
		assertArrayEquals(served("beach.jpg"), load(downloader, THUMBNAIL));
		assertArrayEquals(served("hills.jpg"), load(downloader, IMAGE));
		// Thumbnails are stored under the URL's hashCode alone, and full images under the hashCode
		// plus .jpg.
		assertTrue(new File(downloader.thumbnailCacheDir, String.valueOf(THUMBNAIL.hashCode())).isFile());
		assertTrue(new File(downloader.imageCacheDir, IMAGE.hashCode() + ".jpg").isFile());

		// With the server gone, both come from the caches.
		fixture.stop();
		assertArrayEquals(served("beach.jpg"), load(downloader, THUMBNAIL));
		assertArrayEquals(served("hills.jpg"), load(downloader, IMAGE));
	}

	@Test
	public void withoutStorageAccessLoadsFromTheServerAndCachesNothing() throws Exception {
		fixture = ImageFolder.start(tmp.getRoot().toPath());
		// Storage access is denied before the downloader is made; the image still loads, but no
		// cache file appears.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		ImageDownloader downloader = downloader();
		assertArrayEquals(served("hills.jpg"), load(downloader, IMAGE));
		assertFalse(new File(downloader.imageCacheDir, IMAGE.hashCode() + ".jpg").exists());
	}

	@Test
	public void imageWhoseDownloadBreaksOffIsNotCached() throws Exception {
		fixture = ImageFolder.start(tmp.getRoot().toPath());
		ImageDownloader downloader = downloader();
		// Port 0 takes any free port; a backlog of 1 and the loopback address keep the socket
		// local for the single request.
		try (ServerSocket site = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// An online poster whose connection closes after the first 100 of its 4096 bytes.
			new Thread(() -> {
				// Accepts a single connection; leaving the try closes it and cuts the body short.
				try (Socket s = site.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Reads request lines up to the blank line that ends the headers before
					// answering.
					while (!request.readLine().isEmpty()) { }
					OutputStream out = s.getOutputStream();
					// Declares chunked transfer and opens a chunk of hex 1000, that is 4096 bytes,
					// of which only 100 zero bytes follow.
					out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n".getBytes("US-ASCII"));
					out.write(new byte[100]);
				} catch (IOException ignored) {
				}
			}).start();
			Uri poster = Uri.parse("http://127.0.0.1:" + site.getLocalPort() + "/poster.jpg");
			try {
				// The cut-off body must make the load throw IOException; a returned response falls
				// through to the AssertionError, which this catch does not take.
				downloader.load(poster, false);
				throw new AssertionError("loaded a broken download");
			} catch (IOException expected) {
			}
			// With true, Picasso's Downloader asks for the local cache only; null there shows the
			// partial poster was not cached.
			assertNull(downloader.load(poster, true));
		}
	}
}
