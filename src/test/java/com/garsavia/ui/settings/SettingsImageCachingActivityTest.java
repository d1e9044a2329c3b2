/*
 * Checks the image caching settings screen under Robolectric. Each of three cache folders gets one
 * file of known size, the matching preference's summary must show that size, and clicking it must
 * reduce the summary to "0 B" and remove the folder. A second test starts a cleaning, destroys the
 * screen while the cleaning is held back from finding its folder, then lets it go and expects it
 * to finish and be measured. A third test grants no storage permission and expects the storage
 * category to be disabled with a denied notice shown. awaitSummary runs the main looper while
 * polling, since the sizes are posted back to it.
 */
package com.garsavia.ui.settings;

import static com.garsavia.ui.settings.SettingsActivityTest.click;
import static com.garsavia.ui.settings.SettingsActivityTest.fragment;
import static com.garsavia.ui.settings.SettingsActivityTest.openFromSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.preference.Preference;

import com.garsavia.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import app.log.ErrorLogger;
import app.preferences.SettingsFragment;
import app.util3.AppUtils;

/** The image caching settings, reached from the general settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsImageCachingActivityTest {

	@Test
	public void eachCacheShowsItsSizeAndIsCleaned() throws Exception {
		// Without this grant the cleaning preferences are locked, as the last test shows, so it
		// must come before the screen opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Each row pairs a preference key with the folder name given to ErrorLogger.getCacheDir;
		// the row's index also sets the file size below.
		String[][] caches = {{"storageCleanThumbnailCache", "ThumbnailCache"}, {"storageCleanImageCache", "ImageCache"},
				{"storageCleanOnlineCache", "OnlineMetadataCache"}};
		for (int i = 0; i < caches.length; i++) {
			// Deleting first keeps files left by earlier runs out of the measured size.
			AppUtils.deleteRecursively(ErrorLogger.getCacheDir(caches[i][1]));
			File file = new File(ErrorLogger.getCacheDir(caches[i][1], "server"), "image");
			// mkdirs returns false for a folder that already exists, so this also confirms the
			// delete above worked.
			assertTrue(file.getParentFile().mkdirs());
			// Sizes are 2048, 4096 and 6144 bytes for i = 0, 1 and 2.
			Files.write(file.toPath(), new byte[2048 * (i + 1)]);
		}
		SettingsFragment f = openFromSettings("imageCachingSettings", SettingsImageCachingActivity.class);
		for (int i = 0; i < caches.length; i++) {
			Preference pref = f.findPreference(caches[i][0]);
			// For i = 1 the expected text is (2 * 2) + ".0 KB" = "4.0 KB", matching the 4096 bytes
			// written.
			awaitSummary(pref, (2 * (i + 1)) + ".0 KB");
			click(f, caches[i][0]);
			awaitSummary(pref, "0 B");
			// The whole cache folder is gone after cleaning, not only its file.
			assertFalse(ErrorLogger.getCacheDir(caches[i][1]).exists());
		}
	}

	@Test
	public void cleaningStartedBeforeLeavingTheScreenEndsAndIsMeasured() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File file = new File(ErrorLogger.getCacheDir("ImageCache", "server"), "image");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[2048]);
		// Built directly rather than through the general settings so the controller is kept and
		// the lifecycle can be driven by hand.
		ActivityController<SettingsImageCachingActivity> screen = Robolectric.buildActivity(SettingsImageCachingActivity.class).setup();
		SettingsFragment f = fragment(screen.get());
		Preference pref = f.findPreference("storageCleanImageCache");
		awaitSummary(pref, "2.0 KB");
		// The cleaning finds its folder only once the screen is gone.
		CountDownLatch left = new CountDownLatch(1);
		Context app = App.context;
		// Any call to getExternalCacheDir through App.context now blocks on the latch until
		// countDown is called.
		App.context = new ContextWrapper(app) {
			@Override
			public File getExternalCacheDir() {
				try {
					left.await();
				} catch (InterruptedException e) {
					// Rethrown unchecked because the overridden method cannot declare
					// InterruptedException.
					throw new IllegalStateException(e);
				}
				return super.getExternalCacheDir();
			}
		};
		try {
			click(f, "storageCleanImageCache");
			// The screen is destroyed while the cleaning is still blocked, before the latch is
			// released.
			screen.pause().stop().destroy();
			left.countDown();
			// The summary is read from the preference kept from the destroyed screen.
			awaitSummary(pref, "0 B");
			assertFalse(file.exists());
		} finally {
			// Restored in finally so a failing assertion does not leave the wrapper in place for
			// later tests.
			App.context = app;
		}
	}

	@Test
	public void withoutStoragePermissionCleaningIsLocked() throws Exception {
		// No permission is granted here, unlike the other two tests.
		SettingsFragment f = openFromSettings("imageCachingSettings", SettingsImageCachingActivity.class);
		assertNotNull(f.findPreference("storagePermissionDenied"));
		assertFalse(f.findPreference("storagePrefCat").isEnabled());
	}

	/** The sizes are measured off the main thread and posted back to it. */
	private static void awaitSummary(Preference pref, String expected) throws InterruptedException {
		// Polls for up to five seconds, running posted main-thread work every 10 ms; the final
		// assertEquals then reports the last summary seen if it never matched.
		long deadline = System.currentTimeMillis() + 5000;
		// String.valueOf turns a null summary into "null" instead of throwing.
		while (!expected.equals(String.valueOf(pref.getSummary())) && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(expected, String.valueOf(pref.getSummary()));
	}
}
