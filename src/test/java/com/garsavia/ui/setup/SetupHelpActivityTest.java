/*
 * Checks both ways the setup help appears. From the launcher's help menu item, a separate
 * SetupHelpActivity opens; its requirements text must mention the server edition, and OK must
 * finish it. In AddServerActivity the same item adds a help fragment and hides the content
 * container. OK there removes the help and shows the SSDP search again, without finishing Add.
 */
package com.garsavia.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.server.ui.ServerUi;

import com.garsavia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The setup help: its own screen from the launcher, and a cover over the Add screen. */
@RunWith(RobolectricTestRunner.class)
public class SetupHelpActivityTest {
	@Test
	public void helpFromTheLauncherShowsTheRequirementsAndOkCloses() throws Exception {
		Activity launcher = ServerUi.launcher();
		// clickMenuItem runs the activity's menu handler without drawing a menu.
		shadowOf(launcher).clickMenuItem(R.id.menu_item_help);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		// The intent's target is checked, then the help activity is built from that same intent.
		assertEquals(SetupHelpActivity.class.getName(), intent.getComponent().getClassName());
		SetupHelpActivity help = Robolectric.buildActivity(SetupHelpActivity.class, intent).setup().get();
		String text = ((TextView) help.findViewById(R.id.textViewRequirements)).getText().toString();
		// The text is also the failure message, so a mismatch shows what the screen said.
		assertTrue(text, text.contains(help.getString(R.string.server_edition)));
		help.findViewById(R.id.buttonPositive).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void helpInAddCoversTheSearchAndOkReturnsToIt() throws Exception {
		AddServerActivity add = Robolectric.buildActivity(AddServerActivity.class).setup().get();
		shadowOf(add).clickMenuItem(R.id.menu_item_help);
		// The help is added by a fragment transaction, so it is polled for by tag.
		ServerUi.waitFor("the help", () -> add.getSupportFragmentManager().findFragmentByTag("SetupAdvancedHelpFragment") != null);
		assertEquals(View.GONE, add.findViewById(R.id.contentFragmentContainer).getVisibility());

		// Scoped to the help container so the button found is the help's own OK.
		add.findViewById(R.id.helpFragmentContainer).findViewById(R.id.buttonPositive).performClick();
		ServerUi.waitFor("the help to close", () -> add.getSupportFragmentManager().findFragmentByTag("SetupAdvancedHelpFragment") == null);
		assertEquals(View.VISIBLE, add.findViewById(R.id.contentFragmentContainer).getVisibility());
		// Once the help is gone, the search fragment is present under its tag.
		assertNotNull(add.getSupportFragmentManager().findFragmentByTag("FindServerSSDPFragment"));
		assertFalse(add.isFinishing());
	}
}
