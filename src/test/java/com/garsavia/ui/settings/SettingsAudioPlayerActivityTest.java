/*
 * Tests the audio player settings screen, reached through the general settings with the helpers of
 * SettingsActivityTest. Storage permission and an installed scrobbler app are set up through
 * Robolectric's shadows before the screen opens, so its first state reflects them. The tests check
 * that the free version keeps the cache size summary and locks scrobbling, and that without
 * permission the cache category is disabled. They also check that the hide-music switch removes
 * and restores a marker file in the audio cache, and that the artwork switch reaches the image
 * loader.
 */
package com.garsavia.ui.settings;

import static com.garsavia.ui.settings.SettingsActivityTest.choose;
import static com.garsavia.ui.settings.SettingsActivityTest.click;
import static com.garsavia.ui.settings.SettingsActivityTest.openFromSettings;
import static com.garsavia.ui.settings.SettingsActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.preference.Preference;

import com.garsavia.App;
import com.garsavia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

import app.cache.CdsClient;
import app.http.Server;
import app.log.ErrorLogger;
import app.preferences.SettingsFragment;

/** The audio player settings, reached from the general settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAudioPlayerActivityTest {
	/**
	 * Package name of the scrobbler app that installScrobbler registers.
	 */
	private static final String SCROBBLER = "com.adam.aslfms";

	private static SettingsFragment open() throws Exception {
		return openFromSettings("audioPlayerSettings", SettingsAudioPlayerActivity.class);
	}

	private static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static void installScrobbler() {
		// Both the package and a MAIN/LAUNCHER activity are registered, so a lookup by package
		// name and one by launch intent both find the app.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = SCROBBLER;
		pm.installPackage(info);
		ComponentName main = new ComponentName(SCROBBLER, SCROBBLER + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	@Test
	public void cacheOffAndFreeSizeLock() throws Exception {
		grantStorage();
		SettingsFragment f = open();
		// With storage granted, the permission-denied notice is removed from the screen.
		assertNull(f.findPreference("audioPlayerCachePermissionDenied"));
		Preference size = f.findPreference("audioPlayerCacheSize");
		String free = f.getString(R.string.settings_audio_player_cache_size_summary_free_version);
		assertEquals(free, size.getSummary());
		// Entry 3 stores 2048, yet the summary keeps the free-version text instead of naming the
		// size.
		choose(f, "audioPlayerCacheSize", 3);
		assertEquals("2048", prefs().getString("audioPlayerCacheSize", null));
		assertEquals(free, size.getSummary());
		// a setting of another screen, such as the clean-up worker's date, changes meanwhile
		prefs().edit().putLong("audioPlayerCacheLastCleanup", 1).commit();
		// Turning caching off is stored as false and disables the size row.
		click(f, "audioPlayerCacheEnabled");
		assertFalse(prefs().getBoolean("audioPlayerCacheEnabled", true));
		assertFalse(size.isEnabled());
	}

	@Test
	public void withoutStoragePermissionTheCacheIsLocked() throws Exception {
		SettingsFragment f = open();
		assertNotNull(f.findPreference("audioPlayerCachePermissionDenied"));
		assertFalse(f.findPreference("audioPlayerCachePrefCat").isEnabled());
	}

	@Test
	public void hideMusicMarksTheAudioCache() throws Exception {
		grantStorage();
		File marker = new File(ErrorLogger.getAudioCacheDirectory(), ".nomedia");
		marker.getParentFile().mkdirs();
		// The marker may already exist from an earlier run, so either outcome of createNewFile is
		// accepted as long as the file is there.
		assertTrue(marker.createNewFile() || marker.exists());
		SettingsFragment f = open();
		click(f, "audioPlayerHideMusic");
		// The first tap removes the marker and the second writes it back, leaving the preference
		// stored as true.
		assertFalse(marker.exists());
		click(f, "audioPlayerHideMusic");
		assertTrue(marker.exists());
		assertTrue(prefs().getBoolean("audioPlayerHideMusic", false));
	}

	@Test
	public void embeddedArtworkReachesTheImageLoader() throws Exception {
		Server server = new Server();
		server.address = "127.0.0.1";
		server.databaseId = "1";
		// A client for a local address is set before the screen opens; extractArtwork on the app's
		// image loader starts true and the tap must turn it off.
		App.instance.setCdsClient(new CdsClient(App.instance, "test", server));
		assertTrue(App.instance.imageLoader.extractArtwork);
		click(open(), "audioPlayerExtractEmbeddedArtwork");
		assertFalse(App.instance.imageLoader.extractArtwork);
	}

	@Test
	public void scrobblingNeedsTheScrobbler() throws Exception {
		SettingsFragment f = open();
		// Without the package installed, the not-installed notice replaces the setup entry and
		// scrobbling is disabled.
		assertNotNull(f.findPreference("audioPlayerScrobbleTracksSLSNotInstalled"));
		assertNull(f.findPreference("audioPlayerScrobbleTracksSetupSLS"));
		assertFalse(f.findPreference("audioPlayerScrobbleTracks").isEnabled());
	}

	@Test
	public void freeVersionLocksScrobbling() throws Exception {
		installScrobbler();
		SettingsFragment f = open();
		Preference scrobble = f.findPreference("audioPlayerScrobbleTracks");
		// Even with the scrobbler installed, the free version disables scrobbling with the
		// not-available summary and removes both the setup entry and the not-installed notice.
		assertFalse(scrobble.isEnabled());
		assertEquals(f.getString(R.string.feature_not_available_in_free_version), scrobble.getSummary());
		assertNull(f.findPreference("audioPlayerScrobbleTracksSetupSLS"));
		assertNull(f.findPreference("audioPlayerScrobbleTracksSLSNotInstalled"));
	}
}
