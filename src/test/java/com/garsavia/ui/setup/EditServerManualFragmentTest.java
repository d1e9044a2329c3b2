/*
 * Drives the manual server form. openForm goes from the launcher's empty list through
 * AddServerActivity to EditServerManualFragment, and the tests fill its fields and press the
 * positive button. A MediaFixture over a temporary folder is made before each test and stopped
 * after. One test saves the fixture's address and credentials, then taps the saved server and
 * expects browsing to start. The others check the validation toasts, a plain password kept when no
 * user name is given, and the SSL checkbox adding port 443 and enabling the self-signed choice.
 */
package com.garsavia.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ListView;

import app.cache.RequestSigner;
import app.http.Server;
import app.server.ui.ServerUi;

import com.garsavia.App;
import com.garsavia.MediaFixture;
import com.garsavia.R;
import com.garsavia.ui.BrowseCDSActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Adding a server by hand: from the launcher's empty list to the manual form, and its checks. */
@RunWith(RobolectricTestRunner.class)
public class EditServerManualFragmentTest {
	/**
	 * TemporaryFolder gives each test a fresh root, removed afterwards, for the fixture's files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MediaFixture media;
	/**
	 * Set by openForm and read by the tests for finishing state and string resources.
	 */
	private AddServerActivity add;

	@Before
	public void startServer() throws Exception {
		// Made anew before every test over the temporary folder.
		media = new MediaFixture(tmp.getRoot().toPath(), 0);
	}

	@After
	public void stopServer() {
		// Runs even when a test fails, so a fixture does not outlive its test.
		media.stop();
	}

	/** The empty list's button opens Add; its Manual setup button opens the form. */
	private EditServerManualFragment openForm() throws Exception {
		Activity launcher = ServerUi.launcher();
		// The button is looked up inside the empty view, so the server list must be empty when the
		// launcher opens.
		launcher.findViewById(android.R.id.empty).findViewById(R.id.button).performClick();
		// Robolectric only records the requested start, so the Add activity is built by hand from
		// that intent.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		add = Robolectric.buildActivity(AddServerActivity.class, intent).setup().get();
		add.findViewById(R.id.buttonPositive).performClick();
		// The form is added by a fragment transaction, so it is polled for by tag instead of
		// looked up at once.
		ServerUi.waitFor("the form", () -> add.getSupportFragmentManager().findFragmentByTag("EditServerManualFragment") != null);
		return (EditServerManualFragment) add.getSupportFragmentManager().findFragmentByTag("EditServerManualFragment");
	}

	@Test
	public void addByHandThenTapLogsIn() throws Exception {
		EditServerManualFragment form = openForm();
		form.mTextName.setText("Home");
		// The fixture's actual CDS port is used so that the later tap can reach it and log in.
		form.mTextAddress.setText("127.0.0.1:" + media.server.getCdsPort());
		form.mTextUsername.setText(MediaFixture.USER);
		form.mTextPassword.setText(MediaFixture.PASSWORD);
		form.positiveButton.performClick();
		// Add finishing is the sign that the save passed every check.
		assertTrue(add.isFinishing());
		Server saved = App.instance.serverStore.getAllServers().get(0);
		assertEquals(media.server.getCdsPort(), saved.port);
		// With a user name given, only the signed value is kept and the plain password stays
		// empty.
		assertEquals(RequestSigner.sign(MediaFixture.USER, MediaFixture.PASSWORD), saved.hashedPassword);
		assertTrue(TextUtils.isEmpty(saved.password));

		Activity launcher = ServerUi.launcher();
		ListView list = launcher.findViewById(android.R.id.list);
		assertEquals(1, list.getCount());
		ServerUi.tap(list, 0);
		ServerUi.waitFor("browsing", launcher::isFinishing);
		// Once the launcher has finished, the activity it started is checked to be the browser.
		assertEquals(BrowseCDSActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void saveRefusesAMissingOrInvalidAddressAndAMissingPassword() throws Exception {
		EditServerManualFragment form = openForm();
		form.positiveButton.performClick();
		// With every field empty the missing address is reported first.
		assertEquals(add.getString(R.string.error_no_address), ShadowToast.getTextOfLatestToast());

		form.mTextUsername.setText(MediaFixture.USER);
		form.mTextAddress.setText("nas box");
		form.positiveButton.performClick();
		// The arguments are the address, the offending character and its index: the space in "nas
		// box" is at index 3.
		assertEquals(add.getString(R.string.error_invalid_address_full, "nas box", ' ', 3), ShadowToast.getTextOfLatestToast());

		form.mTextAddress.setText("127.0.0.1:8080");
		form.positiveButton.performClick();
		// A valid address with a user name but no password now fails on the password.
		assertEquals(add.getString(R.string.error_no_password), ShadowToast.getTextOfLatestToast());

		assertFalse(add.isFinishing());
		// None of the three attempts stored a server.
		assertTrue(App.instance.serverStore.getAllServers().isEmpty());
	}

	@Test
	public void withoutUserNameThePlainPasswordIsStored() throws Exception {
		EditServerManualFragment form = openForm();
		form.mTextAddress.setText("127.0.0.1");
		// The surrounding spaces are trimmed, so " pw " is saved as "pw".
		form.mTextPassword.setText(" pw ");
		form.positiveButton.performClick();
		Server saved = App.instance.serverStore.getAllServers().get(0);
		// An address given without a port gets 23424.
		assertEquals(23424, saved.port);
		assertEquals("pw", saved.password);
		assertNull(saved.hashedPassword);
	}

	@Test
	public void sslUsesPort443AndKeepsTheSelfSignedChoice() throws Exception {
		EditServerManualFragment form = openForm();
		form.mTextAddress.setText("nas.local");
		form.mTextPassword.setText("pw");
		// The self-signed choice stays disabled until SSL is checked.
		assertFalse(form.mCheckBoxAllowSelfSigned.isEnabled());
		form.mCheckBoxSSL.setChecked(true);
		// Checking SSL appends :443 to an address that had no port.
		assertEquals("nas.local:443", form.mTextAddress.getText().toString());
		assertTrue(form.mCheckBoxAllowSelfSigned.isEnabled());
		form.mCheckBoxAllowSelfSigned.setChecked(true);
		form.positiveButton.performClick();
		Server saved = App.instance.serverStore.getAllServers().get(0);
		// With SSL on, buildUrl uses the https scheme.
		assertEquals("https://nas.local:443", saved.buildUrl());
		assertTrue(saved.allowSelfSignedCerts);
	}
}
