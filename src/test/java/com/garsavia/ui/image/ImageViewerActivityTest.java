/*
 * Drives the image viewer the way a user reaches it: each test builds the Holiday folder with
 * ImageFolder.start, browses to it, taps an image and builds ImageViewerActivity from the intent
 * the browse screen started. What a page shows is judged by the centre colour of its bitmap,
 * compared loosely with near because JPEG is lossy. Downloads are judged by the image cache file,
 * named by the hash of the source URL plus .jpg. Each test sets fixture and browse, and stop tears
 * them down and ends any cast session, since the cast context is shared across tests.
 */
package com.garsavia.ui.image;

import static com.garsavia.ui.image.ImageFolder.BEACH;
import static com.garsavia.ui.image.ImageFolder.HILLS;
import static com.garsavia.ui.image.ImageFolder.colour;
import static com.garsavia.ui.image.ImageFolder.menuItem;
import static com.garsavia.ui.image.ImageFolder.near;
import static com.garsavia.ui.image.ImageFolder.select;
import static com.garsavia.ui.image.ImageFolder.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.garsavia.App;
import com.garsavia.MediaFixture;
import com.garsavia.R;
import com.garsavia.ui.BrowseCDSActivity;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.content.Media;
import app.content.Request;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by view or by the test itself; it stays null when a test fails before starting the
	 * server, which stop allows for.
	 */
	private MediaFixture fixture;
	/**
	 * The browse screen the viewer was opened from, kept so a test can hand the viewer's result
	 * back to it.
	 */
	private BrowseCDSActivity browse;

	@After
	public void stop() {
		// CastContext's shared instance outlives a single test, so a session started by
		// castsEachShownImage must be ended here or later tests would start with it active.
		CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().endCurrentSession(true);
		if (fixture != null) {
			fixture.stop();
		}
	}

	/** Taps the image at the position of the Holiday folder [Trips, beach, hills, zoo]. */
	private ImageViewerActivity view(int position) throws Exception {
		fixture = ImageFolder.start(tmp.getRoot().toPath());
		browse = ImageFolder.browseHoliday();
		ImageFolder.tap(browse, position);
		// Robolectric only records the activity the tap starts, so the viewer is built here from
		// that recorded intent.
		Intent intent = shadowOf(browse).getNextStartedActivity();
		return Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
	}

	/**
	 * Colour on the pager page for item index, 0 when the adapter has no attacher there yet or the
	 * page shows no bitmap. Indexes count images only: opened on beach, 0 is beach and 1 is hills.
	 */
	private static int shown(ImageViewerActivity viewer, int index) {
		return viewer.pagerAdapter.attachers[index] == null ? 0 : colour(viewer.pagerAdapter.attachers[index].getImageView().getDrawable());
	}

	@Test
	public void showsTheFullImageFromTheServerAndTheNextOnASwipe() throws Exception {
		// Folder position 1 is beach because the Trips sub-folder takes position 0; in the viewer
		// beach becomes item 0.
		ImageViewerActivity viewer = view(1);
		waitFor(() -> near(BEACH, shown(viewer, 0)));
		assertEquals("beach", viewer.getTitle().toString());
		String url = viewer.items.get(0).findSource(Request.defaultQuality, true).url;
		// Comparing the cached bytes with the file on disk shows the cached copy is byte-for-byte
		// the served original.
		File cached = new File(App.instance.imageLoader.imageCacheDir, url.hashCode() + ".jpg");
		assertArrayEquals(Files.readAllBytes(fixture.folder.resolve("Pictures/Holiday/beach.jpg")), Files.readAllBytes(cached.toPath()));

		// Setting the pager's current item stands for a swipe; the title must follow the new page.
		viewer.viewPager.setCurrentItem(1);
		waitFor(() -> near(HILLS, shown(viewer, 1)));
		assertEquals("hills", viewer.getTitle().toString());
	}

	@Test
	public void loadsTheFolderFirstWhenTheAppNoLongerHoldsIt() throws Exception {
		fixture = ImageFolder.start(tmp.getRoot().toPath());
		browse = ImageFolder.browseHoliday();
		ImageFolder.tap(browse, 2);
		Intent intent = shadowOf(browse).getNextStartedActivity();
		// Removing the folder from the media index means the viewer no longer finds it when it
		// starts, so it must load the folder first; that is why the wait checks items is not null
		// before reading a page.
		App.instance.mediaIndex.objects.remove(browse.currentContainer.id);
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
		waitFor(() -> viewer.items != null && near(HILLS, shown(viewer, 1)));
		assertEquals("hills", viewer.getTitle().toString());
	}

	@Test
	public void tapTogglesTheBars() throws Exception {
		ImageViewerActivity viewer = view(1);
		// Any bitmap will do here, since only the bars are checked.
		waitFor(() -> shown(viewer, 0) != 0);
		// The viewer opens with the action bar hidden, so the loop expects the first tap to show
		// it and the second to hide it.
		assertFalse(viewer.getSupportActionBar().isShowing());
		View image = viewer.pagerAdapter.attachers[0].getImageView();
		for (boolean showing : new boolean[] {true, false}) {
			long now = SystemClock.uptimeMillis();
			// A down and an up at the same point 50 ms apart make one tap.
			image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
			// Moves the looper's clock on by a second so delayed work triggered by the tap has run
			// before the bar state is read.
			shadowOf(viewer.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(showing, viewer.getSupportActionBar().isShowing());
		}
	}

	@Test
	public void shareOffersTheCachedFileThroughTheFileProvider() throws Exception {
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
		// Folder position 2 is hills, which is item 1 in the viewer.
		ImageViewerActivity viewer = view(2);
		waitFor(() -> near(HILLS, shown(viewer, 1)));
		// The options menu built again here is brought up to the shown image as the end of its load
		// brought the action bar's.
		MenuBuilder menu = new MenuBuilder(viewer);
		viewer.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		viewer.updateShareIntent(viewer.currentIndex);
		MenuItem share = menu.findItem(R.id.action_share);
		assertTrue(share.isVisible());
		// Performing the share item opens its sub-menu of targets; performing the first target
		// starts the send intent.
		menu.performItemAction(share, 0);
		menu.performItemAction(share.getSubMenu().getItem(0), 0);
		Intent sent = shadowOf(viewer).getNextStartedActivity();
		assertEquals(mail, sent.getComponent());
		Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream is a content URI of the app's FileProvider rather than a file path; its path
		// maps the external cache's ImageCache folder for the current database id onto the cached
		// file's name.
		assertEquals("com.garsavia.provider", stream.getAuthority());
		assertEquals("hills", sent.getStringExtra(Intent.EXTRA_TEXT));
		String url = viewer.items.get(1).findSource(Request.defaultQuality, true).url;
		File cached = new File(App.instance.imageLoader.imageCacheDir, url.hashCode() + ".jpg");
		assertEquals("/external_cache/ImageCache/" + App.instance.cdsClient.databaseId + "/" + cached.getName(), stream.getPath());
		assertArrayEquals(Files.readAllBytes(fixture.folder.resolve("Pictures/Holiday/hills.jpg")), Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void showsDetails() throws Exception {
		ImageViewerActivity viewer = view(1);
		// The details dialog lists the image's original URL, which must point at the local
		// server's CDS port.
		select(viewer, menuItem(viewer, R.id.menu_item_view_details));
		Dialog details = ShadowDialog.getLatestDialog();
		assertTrue(details.isShowing());
		assertTrue(((TextView) details.findViewById(R.id.textViewOriginalUrl)).getText().toString()
				.startsWith("http://127.0.0.1:" + fixture.server.getCdsPort() + "/cds/resource/"));
	}

	@Test
	public void backReturnsThePositionToTheFolder() throws Exception {
		ImageViewerActivity viewer = view(1);
		// Item 2 in the viewer is zoo, folder position 3.
		viewer.viewPager.setCurrentItem(2);
		ImageFolder.idle();
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(viewer.isFinishing());
		// The result intent carries the position in the folder's own list rather than in the
		// viewer's image list.
		assertEquals(15, shadowOf(viewer).getResultCode());
		// The folder's index of zoo, counting the Trips folder before the images.
		Intent result = shadowOf(viewer).getResultIntent();
		assertEquals(3, result.getIntExtra("index", -1));
		// The folder takes it and scrolls there.
		shadowOf(browse).receiveResult(new Intent(browse, ImageViewerActivity.class), 15, result);
		ImageFolder.idle();
	}

	@Test
	public void castsEachShownImage() throws Exception {
		// The session is started before the fixture and the tap, so it is already active when the
		// tap and the viewer decide where to show an image.
		CastSession session = CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager()
				.startSession(new CastDevice("Living room"));
		fixture = ImageFolder.start(tmp.getRoot().toPath());
		browse = ImageFolder.browseHoliday();
		// A tap on an image with a cast session sends it to the receiver.
		ImageFolder.tap(browse, 1);
		assertTrue(cast(session).contains(url(browse, 1)));
		// The viewer opens on folder position 3, zoo, so the first image it shows is cast; paging
		// to item 1 then casts hills, which is folder position 2.
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class,
				ImageViewerActivity.createIntent(browse, browse.currentContainer, 3)).setup().get();
		assertTrue(cast(session).contains(url(browse, 3)));
		viewer.viewPager.setCurrentItem(1);
		ImageFolder.idle();
		assertTrue(cast(session).contains(url(browse, 2)));
	}

	/**
	 * The content id of the media last loaded on the receiver; callers use contains, so the id
	 * need only include the source URL.
	 */
	private static String cast(CastSession session) {
		return session.getRemoteMediaClient().getMediaInfo().getContentId();
	}

	/**
	 * Source URL at the default quality for the folder's child at position; positions count the
	 * Trips folder, so only 1 to 3 are images.
	 */
	private static String url(BrowseCDSActivity browse, int position) {
		return ((Media) browse.currentContainer.children.get(position)).findSource(Request.defaultQuality, true).url;
	}
}
