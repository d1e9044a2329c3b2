/*
 * Drives the launcher's saved-server list through ServerUi against the media server that
 * MediaFixture runs in a fresh temporary folder for each test. Each test stores a server record,
 * opens the launcher, then taps or holds row 0. It checks the result in three places: activities
 * recorded on the launcher's shadow, toasts, and App.instance's cdsClient and serverStore. A tap
 * logs in in the background, so its result is awaited with ServerUi.waitFor. A hold opens the
 * fragment's action mode, whose menu items are run directly.
 */
package app.server.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.cache.RequestSigner;
import app.http.Server;

import com.garsavia.App;
import com.garsavia.MediaFixture;
import com.garsavia.R;
import com.garsavia.ui.BrowseCDSActivity;
import com.garsavia.ui.setup.AddServerActivity;
import com.garsavia.ui.setup.EditServerManualFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The saved servers on the launcher: tap to log in, hold to edit or delete. */
@RunWith(RobolectricTestRunner.class)
public class ManageServersFragmentTest {
	/**
	 * A new folder for each test, removed afterwards, so server data from one test never reaches
	 * the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MediaFixture media;

	@Before
	public void startServer() throws Exception {
		media = new MediaFixture(tmp.getRoot().toPath(), 0);
	}

	@After
	public void stopServer() {
		// Runs after every test; the unreachable-server test stops the server earlier so that its
		// tap cannot connect.
		media.stop();
	}

	/**
	 * The launcher's server list, found under the platform's list id.
	 */
	private static ListView servers(Activity launcher) {
		return launcher.findViewById(android.R.id.list);
	}

	/**
	 * Finds the fragment by its tag, so the result is null when no fragment carries that tag; the
	 * cast requires the launcher to be an AppCompatActivity.
	 */
	private static ManageServersFragment fragment(Activity launcher) {
		return (ManageServersFragment) ((AppCompatActivity) launcher).getSupportFragmentManager()
				.findFragmentByTag("ManageServersFragment");
	}

	@Test
	public void tapLogsInAndOpensBrowsing() throws Exception {
		Server s = media.addServer();
		Activity launcher = ServerUi.launcher();
		ListView list = servers(launcher);
		// Exactly one row: the server just added, titled Home, with the fixture's loopback address
		// and CDS port in its subtitle.
		assertEquals(1, list.getCount());
		assertEquals("Home", ((TextView) ServerUi.row(list, 0).findViewById(R.id.textViewTitle)).getText().toString());
		String subtitle = ((TextView) ServerUi.row(list, 0).findViewById(R.id.textViewSubtitle)).getText().toString();
		assertTrue(subtitle, subtitle.contains("127.0.0.1:" + media.server.getCdsPort()));

		ServerUi.tap(list, 0);
		// peekNextStartedActivity only looks, and leaves the intent in place for
		// getNextStartedActivity on the next line to take.
		ServerUi.waitFor("browsing", () -> shadowOf(launcher).peekNextStartedActivity() != null);
		assertEquals(BrowseCDSActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		// A successful login hands over to browsing: the launcher finishes, a CDS client is set,
		// and the tapped server becomes the last connected one with a valid session.
		assertTrue(launcher.isFinishing());
		assertNotNull(App.instance.cdsClient);
		Server stored = App.instance.serverStore.getLastConnectedServer();
		assertEquals(s.serverId, stored.serverId);
		assertTrue(stored.hasValidSession());
	}

	@Test
	public void serverOlderThan2ShowsItsAccessGroupByIdWhenTheAppHasNoNameForIt() throws Exception {
		Server old = media.addServer();
		// Saved before the launcher opens, so the list reads version 1.9 and group 6 from the
		// store; the subtitle must end with the bare group id.
		old.version = "1.9";
		old.accessGroupId = "6";
		App.instance.serverStore.saveServer(old);
		ListView list = servers(ServerUi.launcher());
		String subtitle = ((TextView) ServerUi.row(list, 0).findViewById(R.id.textViewSubtitle)).getText().toString();
		assertTrue(subtitle, subtitle.endsWith("Access group: 6"));
	}

	@Test
	public void wrongPasswordShowsErrorToast() throws Exception {
		Server s = media.addServer();
		// Replaces the stored hash with one signed for the fixture user and the password wrong, so
		// the login is refused.
		s.hashedPassword = RequestSigner.sign(MediaFixture.USER, "wrong");
		App.instance.serverStore.saveServer(s);
		Activity launcher = ServerUi.launcher();

		ServerUi.tap(servers(launcher), 0);
		ServerUi.waitFor("error toast", () -> ShadowToast.getLatestToast() != null);
		assertEquals(launcher.getString(R.string.error_invalid_password), ShadowToast.getTextOfLatestToast());
		// A refused login starts nothing, keeps the launcher open and leaves no client.
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertFalse(launcher.isFinishing());
		assertNull(App.instance.cdsClient);
	}

	@Test
	public void freeEditionServerIsRefusedWithTheEditionToast() throws Exception {
		// Set before the server is added, so both the stored record and the login see a FREE
		// edition.
		media.server.setEdition("FREE");
		media.addServer();
		Activity launcher = ServerUi.launcher();

		ServerUi.tap(servers(launcher), 0);
		ServerUi.waitFor("error toast", () -> ShadowToast.getLatestToast() != null);
		String edition = launcher.getString(R.string.server_edition);
		// The expected message is filled with the edition name twice and then the buy site, in
		// that order.
		assertEquals(launcher.getString(R.string.error_invalid_edition, edition, edition, launcher.getString(R.string.server_buy_pro_site)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertNull(App.instance.cdsClient);
	}

	@Test
	public void unreachableServerShowsConnectionToast() throws Exception {
		media.addServer();
		// Stopped before the launcher opens, so the row is still listed but the tap cannot
		// connect.
		media.stop();
		Activity launcher = ServerUi.launcher();

		ServerUi.tap(servers(launcher), 0);
		ServerUi.waitFor("error toast", () -> ShadowToast.getLatestToast() != null);
		// Only the prefix is compared, which leaves any text after the fixed message free.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
				.startsWith(launcher.getString(R.string.error_failed_to_open_connection)));
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertNull(App.instance.cdsClient);
	}

	@Test
	public void holdEditOpensTheFormWithTheServerAndSavesIt() throws Exception {
		Server s = media.addServer();
		Activity launcher = ServerUi.launcher();
		ManageServersFragment fragment = fragment(launcher);
		ServerUi.hold(servers(launcher), 0);
		// Holding the row must open the action mode; its edit item is then run straight from that
		// menu.
		assertNotNull(fragment.actionMode);
		fragment.actionMode.getMenu().performIdentifierAction(R.id.menu_item_edit, 0);

		Intent edit = shadowOf(launcher).getNextStartedActivity();
		assertEquals(AddServerActivity.class.getName(), edit.getComponent().getClassName());
		// The edit intent carries the server id under the id extra; -1 is only the default when
		// the extra is absent.
		assertEquals(s.serverId, edit.getLongExtra("id", -1));
		// Builds the edit screen from that same intent; its form must open with the stored address
		// filled in.
		AddServerActivity add = Robolectric.buildActivity(AddServerActivity.class, edit).setup().get();
		EditServerManualFragment form = (EditServerManualFragment) add.getSupportFragmentManager()
				.findFragmentByTag("EditServerManualFragment");
		assertEquals("127.0.0.1:" + media.server.getCdsPort(), form.mTextAddress.getText().toString());
		form.mTextName.setText("Office");
		// Saving with a new name finishes the edit screen.
		form.positiveButton.performClick();
		assertTrue(add.isFinishing());

		// A fresh launcher rereads the store: there is still one row, it is now titled Office, and
		// the edit left the stored hash unchanged.
		launcher = ServerUi.launcher();
		ListView list = servers(launcher);
		assertEquals(1, list.getCount());
		assertEquals("Office", ((TextView) ServerUi.row(list, 0).findViewById(R.id.textViewTitle)).getText().toString());
		assertEquals(s.hashedPassword, App.instance.serverStore.getServerById(s.serverId).hashedPassword);
	}

	@Test
	public void holdDeleteRemovesTheServerAndRecordsItsDatabaseId() throws Exception {
		Server s = media.addServer();
		// Gives the server a database id before the launcher opens, so the deletion has an id to
		// record.
		s.databaseId = "41";
		App.instance.serverStore.saveServer(s);
		Activity launcher = ServerUi.launcher();
		ManageServersFragment fragment = fragment(launcher);
		ServerUi.hold(servers(launcher), 0);
		fragment.actionMode.getMenu().performIdentifierAction(R.id.menu_item_delete, 0);

		// The row leaves the list at once, and the store is empty.
		assertEquals(0, servers(launcher).getCount());
		assertTrue(App.instance.serverStore.getAllServers().isEmpty());
		// The deleted server's database id must be written to old_server_database_ids; moveToFirst
		// fails the test when that table has no row, and the try closes the cursor.
		try (Cursor c = App.instance.serverStore.db.rawQuery("SELECT database_id FROM old_server_database_ids", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("41", c.getString(0));
		}
	}
}
