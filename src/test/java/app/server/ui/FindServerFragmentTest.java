package app.server.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.cache.RequestSigner;
import app.http.Server;

import com.garsavia.App;
import com.garsavia.MediaFixture;
import com.garsavia.R;
import com.garsavia.ui.setup.AddServerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.obnevik.upnp.ControlPointFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Add from the launcher's menu: the search lists the server found on the network, a tap checks
 * it, and a server that passes the check is connected to and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class FindServerFragmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Started before and stopped after each test; a test may stop it early to make the server
	 * unreachable.
	 */
	private MediaFixture media;
	/**
	 * The Add activity, set by `find` or built directly in the network test.
	 */
	private AddServerActivity add;

	@Before
	public void startServer() throws Exception {
		// The check and the login of a found server use the app's fixed ports.
		media = new MediaFixture(tmp.getRoot().toPath(), 23424, 23423);
		// Sends the search to the fixture's SSDP port on loopback.
		PreferenceManager.getDefaultSharedPreferences(App.context).edit()
				.putString("ssdpAddress", "127.0.0.1:" + media.server.getSsdpPort()).commit();
		// An active, connected Wi-Fi network; the last test replaces it with mobile to show the
		// search refuses to run.
		ConnectivityManager cm = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void stopServer() {
		media.stop();
	}

	/** Opens Add from the launcher's menu and waits until the search lists the server. */
	private ListView find() throws Exception {
		// Clicks Add in the launcher's menu and builds the Add activity from the intent that click
		// started.
		Activity launcher = ServerUi.launcher();
		shadowOf(launcher).clickMenuItem(R.id.menu_item_add);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		add = Robolectric.buildActivity(AddServerActivity.class, intent).setup().get();
		ListView found = add.findViewById(android.R.id.list);
		// Waits until the search has listed at least one server.
		ServerUi.waitFor("the search", () -> found.getCount() > 0);
		return found;
	}

	/** Taps the found server and waits for the check's result. */
	private CheckServerFragment check(ListView found) throws Exception {
		// Tapping a row adds the check fragment under the tag "CheckServerFragment"; the check
		// ends when its progress bar is gone.
		ServerUi.tap(found, 0);
		CheckServerFragment check = (CheckServerFragment) add.getSupportFragmentManager().findFragmentByTag("CheckServerFragment");
		ServerUi.waitFor("the check", () -> check.progressBar.getVisibility() == View.GONE);
		return check;
	}

	@Test
	public void findCheckAndConnectAProServer() throws Exception {
		ListView found = find();
		assertEquals(1, found.getCount());
		String subtitle = ((TextView) ServerUi.row(found, 0).findViewById(R.id.textViewSubtitle)).getText().toString();
		// The row's subtitle shows the server's version and address.
		assertTrue(subtitle, subtitle.contains("2.1") && subtitle.contains("127.0.0.1"));

		CheckServerFragment check = check(found);
		assertEquals("2.1", check.versionView.getText().toString());
		// A passing Pro server: no license notice, the users icon shown and the positive button
		// enabled.
		assertEquals(View.GONE, check.infoLicenseView.getVisibility());
		assertEquals(View.VISIBLE, check.hasUsersIcon.getVisibility());
		assertTrue(check.positiveButton.isEnabled());

		check.positiveButton.performClick();
		// The credentials dialog's OK stays disabled until a password is entered.
		AlertDialog credentials = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(credentials.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) credentials.findViewById(R.id.editTextPassword1)).setText(MediaFixture.PASSWORD);
		credentials.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A successful login finishes the Add activity.
		ServerUi.waitFor("the login", add::isFinishing);

		Server saved = App.instance.serverStore.getAllServers().get(0);
		assertEquals("127.0.0.1", saved.address);
		assertEquals(23424, saved.port);
		assertEquals(MediaFixture.USER, saved.username);
		// The server is saved with the fixture's address, port and user, and the password as
		// `RequestSigner.sign` hashes it.
		assertEquals(RequestSigner.sign(MediaFixture.USER, MediaFixture.PASSWORD), saved.hashedPassword);
	}

	@Test
	public void legacyServerGetsItsRemotePasswordSetThenConnects() throws Exception {
		// Version 1.6 has no users section; confirming asks for a remote password first.
		media.server.setVersion("1.6");
		CheckServerFragment check = check(find());
		assertEquals(View.GONE, check.usersLayout.getVisibility());
		assertTrue(check.positiveButton.isEnabled());

		check.positiveButton.performClick();
		AlertDialog setPassword = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) setPassword.findViewById(R.id.editTextPassword1)).setText("remote");
		((EditText) setPassword.findViewById(R.id.editTextPassword2)).setText("remotex");
		// Two passwords that differ keep OK disabled.
		assertFalse(setPassword.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) setPassword.findViewById(R.id.editTextPassword2)).setText("remote");
		setPassword.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Setting the password runs the check again, which must report status 6 with the button
		// enabled.
		ServerUi.waitFor("the second check", () -> check.checkResult.status == 6 && check.positiveButton.isEnabled());

		check.positiveButton.performClick();
		ServerUi.waitFor("the login", add::isFinishing);
		Server saved = App.instance.serverStore.getAllServers().get(0);
		// This server keeps the remote password itself and its version.
		assertEquals("remote", saved.password);
		assertEquals("1.6", saved.version);
	}

	@Test
	public void checkRefusesTheFreeEdition() throws Exception {
		// The free edition fails the check: the license notice shows the edition message and the
		// button stays disabled.
		media.server.setEdition("FREE");
		CheckServerFragment check = check(find());
		assertEquals("2.1", check.versionView.getText().toString());
		assertEquals(View.VISIBLE, check.infoLicenseView.getVisibility());
		String edition = add.getString(R.string.server_edition);
		assertEquals(add.getString(R.string.error_invalid_edition, edition, edition, add.getString(R.string.server_buy_pro_site)),
				check.infoLicenseView.getText().toString());
		assertFalse(check.positiveButton.isEnabled());
	}

	@Test
	public void checkRefusesAnOldServer() throws Exception {
		// Version 1.4 fails the check with the version notice shown.
		media.server.setVersion("1.4");
		CheckServerFragment check = check(find());
		assertEquals("1.4", check.versionView.getText().toString());
		assertEquals(View.VISIBLE, check.infoVersionView.getVisibility());
		assertFalse(check.positiveButton.isEnabled());
	}

	@Test
	public void checkOfAnUnreachableServerFails() throws Exception {
		ListView found = find();
		// The server is listed and then stopped, so the check cannot connect: a toast, a disabled
		// button, and the fragment stays open.
		media.stop();
		CheckServerFragment check = check(found);
		assertEquals(add.getString(R.string.error_failed_to_connect), ShadowToast.getTextOfLatestToast());
		assertFalse(check.positiveButton.isEnabled());
		assertNotNull(add.getSupportFragmentManager().findFragmentByTag("CheckServerFragment"));
	}

	@Test
	public void searchNeedsWifiOrEthernet() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// On a mobile network the Add activity shows the multicast error toast and the SSDP
		// control point is not searching.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		add = Robolectric.buildActivity(AddServerActivity.class).setup().get();
		assertEquals(add.getString(R.string.error_network_does_not_support_multicast), ShadowToast.getTextOfLatestToast());
		ControlPointFragment search = (ControlPointFragment) add.getSupportFragmentManager()
				.findFragmentByTag("SSDP:FindServerSSDPFragment");
		assertFalse(search.mControlPoint.isSearching());
	}
}
