/*
 * Checks the Why-pay screen reached from the launcher's donate menu item. Its positive button
 * opens the unlock key's store page, falls back to the same page in a browser, or shows an error
 * toast and closes when neither address can be opened; its negative button just closes. The open
 * helper builds the screen from the launcher's intent and registers an app only for the addresses
 * a test names. The After method puts App.appFlag back to true.
 */
package com.garsavia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Why-pay, opened from the common menu's donate item. */
@RunWith(RobolectricTestRunner.class)
public class WhyPayActivityTest {
	/**
	 * The two addresses have different schemes, so open() registers them under different packages
	 * and a test can make either one resolvable on its own.
	 */
	private static final String STORE = "market://details?id=com.garsavia.unlockkey";
	private static final String WEB = "http://play.google.com/store/apps/details?id=com.garsavia.unlockkey";

	@After
	public void unpaid() {
		App.appFlag = true;
	}

	/** Opens Why-pay from the menu; only the given addresses have an app that opens them. */
	private static WhyPayActivity open(String... handled) throws Exception {
		Activity launcher = StartApp.startLauncher();
		// the menu works the unlock out afresh, so a flag set to "paid" beforehand passes nothing
		App.appFlag = false;
		shadowOf(launcher).clickMenuItem(R.id.menu_item_donate);
		assertTrue(App.appFlag);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(WhyPayActivity.class.getName(), next.getComponent().getClassName());
		WhyPayActivity whyPay = Robolectric.buildActivity(WhyPayActivity.class, next).setup().get();
		// Drops intents started while the screen was built, so each test's getNextStartedActivity
		// sees only what its button starts.
		shadowOf(whyPay).clearNextStartedActivities();
		// With activity checking on, Robolectric throws ActivityNotFoundException for an intent
		// that no registered activity resolves, so an address left out of handled cannot be
		// opened.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (String address : handled) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "app.for." + Uri.parse(address).getScheme();
			info.activityInfo.name = "Viewer";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(address)), info);
		}
		return whyPay;
	}

	@Test
	public void donateOpensTheUnlockKeysStorePage() throws Exception {
		WhyPayActivity whyPay = open(STORE, WEB);
		whyPay.mButtonPositive.performClick();
		assertEquals(STORE, shadowOf(whyPay).getNextStartedActivity().getDataString());
		assertTrue(whyPay.isFinishing());
	}

	@Test
	public void withoutAStoreABrowserOpensThePage() throws Exception {
		WhyPayActivity whyPay = open(WEB);
		whyPay.mButtonPositive.performClick();
		assertEquals(WEB, shadowOf(whyPay).getNextStartedActivity().getDataString());
	}

	@Test
	public void withNeitherAnErrorShows() throws Exception {
		WhyPayActivity whyPay = open();
		whyPay.mButtonPositive.performClick();
		// No intent is recorded because neither address resolves.
		assertNull(shadowOf(whyPay).getNextStartedActivity());
		assertEquals(whyPay.getString(R.string.error_no_web_browser), ShadowToast.getTextOfLatestToast());
		assertTrue(whyPay.isFinishing());
	}

	@Test
	public void cancelCloses() throws Exception {
		WhyPayActivity whyPay = open();
		whyPay.mButtonNegative.performClick();
		assertNull(shadowOf(whyPay).getNextStartedActivity());
		assertTrue(whyPay.isFinishing());
	}
}
