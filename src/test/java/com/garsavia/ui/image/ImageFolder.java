package com.garsavia.ui.image;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AbsListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;

import com.garsavia.MediaFixture;
import com.garsavia.R;
import com.garsavia.StartApp;
import com.garsavia.ui.BrowseCDSActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.browse.dialog.MixedContentListFragment;

/**
 * The stand-in's "Pictures/Holiday" folder for the image tests, with a sub-folder "Trips" and an
 * older red "zoo.jpg" besides the fixture's blue beach.jpg and green hills.jpg, so the folder
 * page is [Trips, beach, hills, zoo]; and the browse screen opened on it as a user taps there.
 */
public final class ImageFolder {
	public static final int BEACH = 0x3070c0, HILLS = 0x30a040, ZOO = 0xc03030;

	/** Starts the stand-in on the folder (with storage granted) and logs in to it. */
	public static MediaFixture start(Path folder) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		// FileProvider keeps the folders it shares from in a static map, which outlives the app of
		// an earlier test and its folders.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		Path zoo = jpeg(folder.resolve("Pictures/Holiday/zoo.jpg"), ZOO);
		Files.setLastModifiedTime(zoo, FileTime.fromMillis(989000000000L)); // May 2001
		jpeg(folder.resolve("Pictures/Holiday/Trips/boat.jpg"), BEACH);
		MediaFixture fixture = new MediaFixture(folder, 0);
		Exception error = fixture.login(fixture.addServer());
		if (error != null) {
			throw error;
		}
		return fixture;
	}

	/** The launcher opens browsing; the user taps Folders, Pictures, Holiday. */
	public static BrowseCDSActivity browseHoliday() throws Exception {
		Activity launcher = StartApp.startLauncher();
		Intent browse = shadowOf(launcher).getNextStartedActivity();
		PreferenceManager.getDefaultSharedPreferences(launcher).edit().putString("browseLastId", "I").commit();
		BrowseCDSActivity activity = Robolectric.buildActivity(BrowseCDSActivity.class, browse).setup().get();
		waitFor(() -> activity.currentContainer != null && activity.currentContainer.status == 2);
		for (String title : new String[] {"Folders", "Pictures", "Holiday"}) {
			tap(activity, 0);
			waitFor(() -> title.equals(activity.currentContainer.title) && activity.currentContainer.status == 2
					&& page(activity) != null && page(activity).response == activity.currentContainer
					&& page(activity).listView.getCount() > 0);
		}
		return activity;
	}

	public static MixedContentListFragment page(BrowseCDSActivity activity) {
		return (MixedContentListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.contentFragmentContainer);
	}

	public static void tap(BrowseCDSActivity activity, int position) {
		AbsListView list = page(activity).listView;
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		idle();
	}

	/** The options menu as the action bar builds it, with the item selected the way a tap does. */
	public static MenuItem menuItem(Activity activity, int id) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(id);
	}

	public static void select(Activity activity, MenuItem item) {
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper, letting the app's clock move on (Picasso's dispatcher batches its
	 * results on a delay), until the condition holds; fails after 30 s (the
	 * machine may be busy).
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** The centre colour of a shown bitmap, 0 when it shows none. */
	public static int colour(Drawable drawable) {
		if (!(drawable instanceof BitmapDrawable)) {
			return 0;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff;
	}

	/** True when the colours differ by little in each channel (JPEG is lossy). */
	public static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) < 16 && Math.abs(Color.green(expected) - Color.green(actual)) < 16
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 16;
	}

	private static Path jpeg(Path file, int rgb) throws Exception {
		Files.createDirectories(file.getParent());
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(image, "jpg", new File(file.toString()));
		return file;
	}
}
