/*
 * Checks the general settings screen by driving it as a user does: openSettings reaches it through
 * the launcher's menu, click taps a preference's row found in the list adapter, and choose then
 * taps an entry in the list dialog that opens. Several tests reset an in-memory value and call
 * App.instance.onCreate, to show that a new start reads the stored preference. assertRestarted
 * checks the restart used after profile and theme changes: the launcher in a new, cleared task
 * while settings finishes. The package-private helpers are reused by the audio settings test.
 */
package com.garsavia.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.StartApp;
import com.garsavia.ui.CDSLauncher;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.content.Quality;
import app.content.Request;
import app.preferences.SettingsFragment;
import app.util3.AnalyticsHelper;

/** The general settings, opened from the common menu as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void defaultQualityIsUsedNowAndAfterRestart() throws Exception {
		// Choosing a quality applies at once to App.instance.defaultQuality as well as being
		// stored.
		choose(openSettings(), "videoDefaultQuality", 3);
		assertEquals(Quality.NONE, App.instance.defaultQuality);
		// a new process starts with the field's default and must read the stored setting
		App.instance.defaultQuality = Quality.LOW;
		App.instance.onCreate();
		assertEquals(Quality.NONE, App.instance.defaultQuality);
	}

	@Test
	public void profileOkResetsCacheAndRestarts() throws Exception {
		SettingsFragment f = openSettings();
		// A file inside ResponseCache makes it visible that the profile change removes the whole
		// directory, not only its contents.
		File cache = new File(f.getActivity().getCacheDir(), "ResponseCache");
		assertTrue(new File(cache, "x").mkdirs());
		choose(f, "profile", 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The new profile reaches Request and is reported as analytics custom dimension 5; that
		// map is static, so it is cleared for later tests.
		assertEquals(2, Request.defaultMode);
		assertEquals("ENHANCED", AnalyticsHelper.customDimensions.get(5));
		AnalyticsHelper.customDimensions.clear();
		assertFalse(cache.exists());
		assertRestarted(f.getActivity(), CDSLauncher.class);
		// the next start uses the stored profile
		Request.setDeviceProfile("STANDARD");
		App.instance.onCreate();
		assertEquals(2, Request.defaultMode);
	}

	@Test
	public void profileCancelKeepsTheOldOne() throws Exception {
		SettingsFragment f = openSettings();
		choose(f, "profile", 2);
		// Cancelling the confirm dialog must put back the old stored value and summary and start
		// nothing.
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertEquals("STANDARD", prefs().getString("profile", null));
		assertEquals("Standard", f.findPreference("profile").getSummary());
		assertEquals(1, Request.defaultMode);
		assertNull(shadowOf(f.getActivity()).getNextStartedActivity());
	}

	@Test
	public void videoPlayerIsStoredWithItsSummary() throws Exception {
		SettingsFragment f = openSettings();
		choose(f, "videoPlayer", 2);
		assertEquals("INTERNAL", prefs().getString("videoPlayer", null));
		// The stored value is the entry's value, while the summary shows its label.
		assertEquals("Internal", f.findPreference("videoPlayer").getSummary());
	}

	@Test
	public void themeOkRestartsInTheNewTheme() throws Exception {
		SettingsFragment f = openSettings();
		choose(f, "displayTheme", 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Only the positive button restarts; the restart intent is kept to build the launcher from
		// it.
		Intent restart = assertRestarted(f.getActivity(), CDSLauncher.class);
		Activity launcher = Robolectric.buildActivity(CDSLauncher.class, restart).setup().get();
		// The rebuilt launcher reads the stored theme, here the light one chosen as entry 1.
		assertEquals(R.style.Theme_GarsaVia_Light, launcher.getThemeResId());
	}

	@Test
	public void themeCancelStaysButKeepsTheValue() throws Exception {
		SettingsFragment f = openSettings();
		choose(f, "displayTheme", 1);
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		// Unlike the profile, cancelling a theme change keeps the new value stored; only the
		// restart is skipped and the screen stays open.
		assertEquals("LIGHT", prefs().getString("displayTheme", null));
		assertNull(shadowOf(f.getActivity()).getNextStartedActivity());
		assertFalse(f.getActivity().isFinishing());
	}

	@Test
	public void trackingOptOutStopsEvents() throws Exception {
		// Opt-out is a process-wide flag of the analytics library, so it is cleared first; the
		// number of hits sent so far is the baseline for every check.
		GoogleAnalytics.getInstance(App.context).setAppOptOut(false);
		SettingsFragment f = openSettings();
		int sent = AnalyticsHelper.tracker.sentHits.size();
		// Unticking usage tracking opts out, so the next event adds no hit.
		click(f, "advancedTrackUsage");
		AnalyticsHelper.sendEvent("Core", "Test", "off");
		assertEquals(sent, AnalyticsHelper.tracker.sentHits.size());
		// a new process starts with tracking on and must apply the stored opt-out
		GoogleAnalytics.getInstance(App.context).setAppOptOut(false);
		App.instance.onCreate();
		AnalyticsHelper.sendEvent("Core", "Test", "off");
		assertEquals(sent, AnalyticsHelper.tracker.sentHits.size());
		// Ticking it again lets events through; the new hit's &el field holds the event's label.
		click(f, "advancedTrackUsage");
		AnalyticsHelper.sendEvent("Core", "Test", "on");
		assertEquals(sent + 1, AnalyticsHelper.tracker.sentHits.size());
		assertEquals("on", AnalyticsHelper.tracker.sentHits.get(sent).get("&el"));
	}

	@Test
	public void freeVersionResetsTheAdsConsent() throws Exception {
		ConsentInformation consent = ConsentInformation.getInstance(App.context);
		// Setting a personalised status first makes the reset to UNKNOWN visible; the dialog shown
		// afterwards is checked only for being shown.
		consent.consentStatus = ConsentStatus.PERSONALIZED;
		SettingsFragment f = openSettings();
		click(f, "advancedResetConsent");
		assertEquals(ConsentStatus.UNKNOWN, consent.consentStatus);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void entriesOpenTheAudioAndImageSettings() throws Exception {
		assertTrue(openFromSettings("audioPlayerSettings", SettingsAudioPlayerActivity.class) != null);
		assertTrue(openFromSettings("imageCachingSettings", SettingsImageCachingActivity.class) != null);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(App.context);
	}

	/** Opens the general settings from the launcher's menu. */
	static SettingsFragment openSettings() throws Exception {
		Activity launcher = StartApp.startLauncher();
		shadowOf(launcher).clickMenuItem(R.id.menu_item_settings);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		Activity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
		// the launcher's own start-up requests (storage permission) are not this screen's
		shadowOf(settings).clearNextStartedActivities();
		return fragment(settings);
	}

	/** Opens a settings screen through its entry on the general settings. */
	static SettingsFragment openFromSettings(String key, Class<? extends Activity> screen) throws Exception {
		SettingsFragment f = openSettings();
		click(f, key);
		Intent next = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return fragment(Robolectric.buildActivity(screen, next).setup().get());
	}

	/**
	 * The general screen and the sub-screens all host their SettingsFragment in fragmentContent.
	 */
	static SettingsFragment fragment(Activity a) {
		return (SettingsFragment) ((androidx.fragment.app.FragmentActivity) a)
				.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
	}

	/** Taps the preference's row in the settings list. */
	static void click(SettingsFragment f, String key) {
		ListView list = f.getView().findViewById(android.R.id.list);
		Preference pref = f.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are matched by identity with the Preference object, so a key whose preference
			// was removed from the screen is never found.
			if (list.getAdapter().getItem(i) == pref) {
				// A null view is passed because only the position is used to pick the row; idling
				// runs whatever the tap posted, such as a dialog or a started screen.
				list.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Fails with the key when the preference is not in the list, for instance one the screen
		// removed for the current state.
		throw new AssertionError("not shown: " + key);
	}

	/** Opens a list preference and taps the entry at the index. */
	static void choose(SettingsFragment f, String key, int index) {
		click(f, key);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
		ShadowLooper.idleMainLooper();
	}

	static Intent assertRestarted(Activity from, Class<? extends Activity> to) {
		// Idles first so a restart posted to the main looper has been started before it is looked
		// for.
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), next.getComponent().getClassName());
		// The flags must be exactly these two: the launcher starts in a new task that replaces the
		// old one, so the app restarts from scratch.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
		assertTrue(from.isFinishing());
		return next;
	}
}
