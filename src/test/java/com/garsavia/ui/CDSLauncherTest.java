/*
 * Starts the launcher through StartApp and checks that, with nothing listed, its empty view is
 * shown with a message and a labelled button. It then checks that an empty permission result
 * leaves the screen open.
 */
package com.garsavia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavia.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CDSLauncherTest {
	@Test
	public void launcherShowsEmptyServerList() throws Exception {
		Activity activity = StartApp.startLauncher();
		assertTrue(activity instanceof CDSLauncher);
		ListView list = activity.findViewById(android.R.id.list);
		assertEquals(0, list.getCount());
		View empty = activity.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		// Only non-empty labels are checked, so the test holds whatever wording the resources
		// give.
		assertTrue(((TextView) empty.findViewById(com.garsavia.R.id.text)).getText().length() > 0);
		assertTrue(((Button) empty.findViewById(com.garsavia.R.id.button)).getText().length() > 0);

		// An interrupted permission request comes back with no results: the list stays up.
		activity.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertFalse(activity.isFinishing());
	}
}
