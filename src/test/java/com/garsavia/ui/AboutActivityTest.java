/*
 * Opens the About screen as a user does, from the launcher's common menu, then checks its two
 * tabs, the links on the About tab, the Credits text, and the developer dialog that opens after
 * five taps on the icon. open() builds the activity from the intent the launcher started and
 * clears About's own queue of started activities. Each later getNextStartedActivity then shows
 * only what a click on About started.
 */
package com.garsavia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garsavia.R;
import com.garsavia.StartApp;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.server.ui.DevModeDialogFragment;

/** About, opened from the common menu. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	private static AboutActivity open() throws Exception {
		Activity launcher = StartApp.startLauncher();
		shadowOf(launcher).clickMenuItem(R.id.menu_item_about);
		// The menu click only records the intent, and the activity is built from it.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
		shadowOf(about).clearNextStartedActivities();
		return about;
	}

	@Test
	public void bothTabsAndTheirLinks() throws Exception {
		AboutActivity about = open();
		TabLayout tabs = about.findViewById(R.id.indicator);
		assertEquals(2, tabs.getTabCount());
		assertEquals("About", tabs.getTabAt(0).getText());
		assertEquals("Credits", tabs.getTabAt(1).getText());
		assertEquals(View.VISIBLE, about.findViewById(R.id.textViewDonateVersion).getVisibility());

		about.findViewById(R.id.layoutWebsite).performClick();
		Intent web = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://app-website.example/garsavia/", web.getDataString());
		about.findViewById(R.id.layoutEmail).performClick();
		// The email row starts a chooser, so the mail intent is read from its EXTRA_INTENT, and
		// the address is the scheme-specific part of that intent's data.
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("developer@mail.example", mail.getData().getSchemeSpecificPart());

		((ViewPager) about.findViewById(R.id.viewpager)).setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		TextView credits = about.findViewById(R.id.textViewCredits);
		assertTrue(credits.getText().length() > 0);
		// LinkMovementMethod is what makes the links in the credits text respond to taps.
		assertTrue(credits.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void fiveTapsOpenTheDeveloperDialog() throws Exception {
		AboutActivity about = open();
		View icon = about.findViewById(R.id.imageViewIcon);
		// Four taps must not open the dialog; the fifth one does.
		for (int i = 0; i < 4; i++) {
			tap(icon);
		}
		assertNull(about.getSupportFragmentManager().findFragmentByTag("DevModeConfigDialogFragment"));
		tap(icon);
		DevModeDialogFragment dialog = (DevModeDialogFragment) about.getSupportFragmentManager()
				.findFragmentByTag("DevModeConfigDialogFragment");
		assertTrue(dialog.getDialog().isShowing());

		dialog.input.setText("wrong");
		// A wrong code confirmed with the Done action shows a toast and leaves the dialog open.
		dialog.input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		ShadowLooper.idleMainLooper();
		assertEquals("Invalid code.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.getDialog().isShowing());
	}

	private static void tap(View view) {
		// Down and up are sent at the same time at (1, 1). A View posts its click on ACTION_UP, so
		// the looper is idled to run it.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
	}
}
