/*
 * Checks the video download. A tap on Download in a details page starts DownloadService, which the
 * test builds and runs synchronously through onHandleIntent. The tests compare the bytes on disk
 * with the movie's bytes, read the notification posted under id 10, and follow the page title
 * through a TextWatcher. The watcher is added before any download, so every change of the title is
 * recorded in order. The resume and failure cases leave a partial .dat file or stop the server
 * before the tap.
 */
package com.garsavia.mediadownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.ui.video.DetailsPage;
import com.garsavia.ui.video.VideoDetailsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private DetailsPage page;
	private VideoDetailsFragment details;
	/**
	 * Each text the title view takes, in the order it changed.
	 */
	private final List<String> titles = new ArrayList<>();

	@Before
	public void openDetails() throws Exception {
		page = new DetailsPage(tmp.newFolder("media").toPath());
		details = page.fragment();
		// What the page's title shows while the download runs.
		details.titleView.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable s) {
				titles.add(s.toString());
			}
		});
	}

	@After
	public void stop() {
		page.close();
	}

	/** Taps Download and runs the service on the intent the app sent. */
	private void download() {
		page.tap(150);
		// The tap only records the start request; the test takes the intent and requires it to
		// name DownloadService.
		Intent intent = shadowOf(App.instance).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
		// onHandleIntent runs on the test thread, so the download is over when it returns; idling
		// the main looper then runs the UI updates it posted.
		service.onHandleIntent(intent);
		ShadowLooper.idleMainLooper();
	}

	private String notificationText() {
		NotificationManager manager = (NotificationManager) App.instance.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(10);
		// The notification's text line, which the tests compare with the complete and failed
		// strings.
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** What an open file descriptor of this process points at, or null. */
	private static Path link(Path fd) {
		try {
			return Files.readSymbolicLink(fd);
		} catch (IOException e) {
			return null;
		}
	}

	@Test
	public void downloadEndsWithSameBytesOnDiskAndFinishedNotification() throws Exception {
		download();
		File file = details.getVideoFile();
		assertTrue(file.getPath(), file.getPath().contains("/Videos/MOVIE/"));
		assertArrayEquals(page.movieBytes(), Files.readAllBytes(file.toPath()));
		assertEquals(App.instance.getString(R.string.download_complete), notificationText());
		// The finished file is no longer held open.
		Path real = file.toPath().toRealPath();
		// Lists the process's descriptors and compares each target with the file's real path; any
		// match means the file is still held open.
		try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
			assertFalse(open.anyMatch(fd -> real.equals(link(fd))));
		}
		// The page showed the progress, then its title again.
		assertTrue(titles.toString(), titles.get(0).matches("Downloaded \\d+%"));
		assertEquals(details.title, titles.get(titles.size() - 1));

		// The second tap removes the downloaded file, as the assertion checks.
		page.tap(160);
		assertFalse(file.exists());
	}

	@Test
	public void downloadResumesWithRangeRequest() throws Exception {
		// A stopped download left its first bytes; zeros show that they are kept, not fetched again.
		File file = details.getVideoFile();
		file.getParentFile().mkdirs();
		// The partial file is the video path with .dat appended and holds 15000 zero bytes. A
		// resume from byte 15000 leaves those zeros at the start of the final file, while a full
		// fetch would put the movie's real bytes there and fail the comparison.
		Files.write(new File(file + ".dat").toPath(), new byte[15000]);
		download();
		byte[] expected = page.movieBytes();
		Arrays.fill(expected, 0, 15000, (byte) 0);
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
		assertEquals(App.instance.getString(R.string.download_complete), notificationText());
	}

	@Test
	public void failedDownloadIsReported() {
		// Stopping the server before the tap makes the download fail: no file, the failed
		// notification, and the title list holds only the page title.
		page.fixture.stop();
		download();
		assertFalse(details.getVideoFile().exists());
		assertEquals(App.instance.getString(R.string.download_failed), notificationText());
		assertEquals(Arrays.asList(details.title), titles);
	}
}
