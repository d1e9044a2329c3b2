/*
 * Runs the browse screen end to end against a MediaServer from MediaFixture. Each test logs in,
 * lets the launcher start BrowseCDSActivity, and then clicks list rows, presses back, or uses the
 * drawer, menus and keys. The static helpers wait until a page has loaded, read titles from the
 * adapter behind the list (unwrapping a header adapter), and click a row by its title, allowing
 * for header rows. Further tests restore state after the process has gone, meet a changed or
 * refusing server, page through 501 items, fail and retry, log out, and switch to a second server.
 */
package com.garsavia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.browse.dialog.MediaArrayAdapter;
import app.browse.dialog.MixedContentListFragment;
import app.cache2.MediaIndex;
import app.content.BrowseNode;
import app.http.Server;
import app.server.ui.ServerUi;

import com.garsavia.App;
import com.garsavia.MediaFixture;
import com.garsavia.R;
import com.garsavia.StartApp;
import com.garsavia.ui.audio.AudioPlayerActivity;
import com.garsavia.ui.search.SearchCDSActivity;
import com.garsavia.ui.video.VideoPlayerActivity;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The browse screen as the launcher opens it after a login, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseCDSActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by browse() or by a test itself; a test that replaces it stops the old fixture first.
	 */
	private MediaFixture fixture;

	@After
	public void stopServer() {
		if (fixture != null) {
			fixture.stop();
		}
	}

	/** Logs in to the stand-in, then lets the launcher open browsing as it does with a valid session. */
	private BrowseCDSActivity browse() throws Exception {
		fixture = new MediaFixture(tmp.getRoot().toPath(), 0);
		// login returns null on success and the exception otherwise.
		assertNull(fixture.login(fixture.addServer()));
		return open();
	}

	private BrowseCDSActivity open() throws Exception {
		// The storage permission the app asks for is granted before the launcher runs.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity launcher = StartApp.startLauncher();
		// With a valid session, the launcher starts BrowseCDSActivity straight away, and the
		// activity is built from that intent.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(BrowseCDSActivity.class.getName(), next.getComponent().getClassName());
		BrowseCDSActivity activity = Robolectric.buildActivity(BrowseCDSActivity.class, next).setup().get();
		waitLoaded(activity);
		return activity;
	}

	static void waitLoaded(BrowseCDSActivity a) throws InterruptedException {
		// A page counts as loaded when no load task is running, a container is current, and that
		// container's status has moved off 1.
		ServerUi.waitFor("the page", () -> a.retainedState.loadTask == null && a.currentContainer != null
				&& a.currentContainer.status != 1);
	}

	static AbsListView list(BrowseCDSActivity a) {
		return ((MixedContentListFragment) a.getSupportFragmentManager()
				.findFragmentById(R.id.contentFragmentContainer)).listView;
	}

	static List<String> titles(AbsListView list) {
		List<String> titles = new ArrayList<>();
		Object shown = list.getAdapter();
		// A ListView with header rows wraps its adapter in a HeaderViewListAdapter. Unwrapping it
		// gives the MediaArrayAdapter whose items are BrowseNodes, and a null adapter yields an
		// empty list.
		if (shown instanceof HeaderViewListAdapter) {
			shown = ((HeaderViewListAdapter) shown).getWrappedAdapter();
		}
		MediaArrayAdapter<?> adapter = (MediaArrayAdapter<?>) shown;
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(((BrowseNode) adapter.items.get(i)).title);
		}
		return titles;
	}

	static void click(BrowseCDSActivity a, String title) throws InterruptedException {
		AbsListView list = list(a);
		// indexOf gives the index among the adapter's items. ListView positions count the header
		// rows first, so the header count is added; a GridView has none.
		int pos = titles(list).indexOf(title);
		assertTrue(title + " in " + titles(list), pos >= 0);
		if (list instanceof ListView) {
			pos += ((ListView) list).getHeaderViewsCount();
		}
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		waitLoaded(a);
	}

	static void back(BrowseCDSActivity a) throws InterruptedException {
		// Sends BACK straight to onKeyDown; at the root this finishes the activity, as the first
		// test shows.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitLoaded(a);
	}

	private static CharSequence title(BrowseCDSActivity a) {
		return a.getSupportActionBar().getTitle();
	}

	private static View retry(BrowseCDSActivity a) {
		return a.findViewById(R.id.buttonRetry);
	}

	@Test
	public void browsesRootOpensChildAndGoesBack() throws Exception {
		BrowseCDSActivity a = browse();
		assertEquals("Video", title(a).toString());
		assertEquals(Arrays.asList("Movies", "Series", "Folders"), titles(list(a)));
		// Once the page has loaded, the toolbar progress bar is INVISIBLE.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBarToolbar).getVisibility());

		click(a, "Series");
		assertEquals("Series", title(a).toString());
		assertEquals("1 series", a.getSupportActionBar().getSubtitle().toString());
		assertEquals(Arrays.asList("Northern Lights"), titles(list(a)));

		back(a);
		assertEquals("Video", title(a).toString());
		assertEquals(Arrays.asList("Movies", "Series", "Folders"), titles(list(a)));
		// A second back, from the root, finishes the activity.
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void restoresTwoLevelsDownAfterTheProcessEnded() throws Exception {
		fixture = new MediaFixture(tmp.getRoot().toPath(), 0);
		assertNull(fixture.login(fixture.addServer()));
		// Built without a launcher intent; the login stored just before is what lets it open the
		// root.
		ActivityController<BrowseCDSActivity> first = Robolectric.buildActivity(BrowseCDSActivity.class).setup();
		waitLoaded(first.get());
		click(first.get(), "Series");
		click(first.get(), "Northern Lights");
		Bundle state = new Bundle();
		// The state is saved two levels down, in Northern Lights, before the activity is
		// destroyed.
		first.saveInstanceState(state).pause().stop().destroy();
		// A new process: no client, nothing browsed yet.
		App.instance.mediaIndex = new MediaIndex(App.instance);
		App.instance.setCdsClient(null);

		// Restoring from the bundle reopens Northern Lights, and back then goes one level up to
		// Series.
		BrowseCDSActivity a = Robolectric.buildActivity(BrowseCDSActivity.class).setup(state).get();
		waitLoaded(a);
		assertEquals("Northern Lights", title(a).toString());
		assertEquals(Arrays.asList("Season 1"), titles(list(a)));
		back(a);
		assertEquals("Series", title(a).toString());
		assertEquals(Arrays.asList("Northern Lights"), titles(list(a)));
	}

	@Test
	public void drawerListsTopLevelAndChildrenAndLastTopLevelIsRemembered() throws Exception {
		BrowseCDSActivity a = browse();
		DrawerFragment drawer = (DrawerFragment) a.getSupportFragmentManager().findFragmentByTag("DRAWER_FRAGMENT");
		ListView menu = drawer.getView().findViewById(android.R.id.list);
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < menu.getCount(); i++) {
			entries.add(drawer.adapter.items.get(i).title);
		}
		// The drawer lists the top-level containers, followed by the children of the current one:
		// here Video's Movies, Series and Folders.
		assertEquals(Arrays.asList("Audio", "Images", "Video", "Movies", "Series", "Folders"), entries);

		// Position 0 is Audio. After that the drawer's children are Audio's, with Artists at index
		// 1.
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		waitLoaded(a);
		assertEquals("Audio", title(a).toString());
		assertEquals(Arrays.asList("Artists", "Albums", "Folders"), titles(list(a)));
		assertEquals("Artists", drawer.adapter.items.get(1).title);

		// A child in the drawer opens one level below its top-level container.
		menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
		waitLoaded(a);
		assertEquals("Albums", title(a).toString());
		back(a);
		assertEquals("Audio", title(a).toString());

		// The next start of browsing opens the last top-level container chosen.
		BrowseCDSActivity again = Robolectric.buildActivity(BrowseCDSActivity.class).setup().get();
		waitLoaded(again);
		assertEquals("Audio", title(again).toString());
	}

	@Test
	public void storedSessionOfAChangedServerReturnsToLauncher() throws Exception {
		fixture = new MediaFixture(tmp.getRoot().toPath(), 0);
		Server server = fixture.addServer();
		assertNull(fixture.login(server));
		// The client is dropped and the stored databaseId no longer matches the session. The
		// browse activity then finishes, starts the launcher and logs out.
		App.instance.setCdsClient(null);
		// The server's database is no longer the one the stored session was made with.
		server.databaseId = "0";
		App.instance.serverStore.saveServer(server);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent next = shadowOf(StartApp.startLauncher()).getNextStartedActivity();
		BrowseCDSActivity a = Robolectric.buildActivity(BrowseCDSActivity.class, next).setup().get();
		ServerUi.waitFor("the launcher", a::isFinishing);
		assertEquals(CDSLauncher.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(App.instance.isLoggedIn());
	}

	@Test
	public void viewModeIsRememberedPerTopLevelContainer() throws Exception {
		BrowseCDSActivity a = browse();
		click(a, "Movies");
		// Movies shows as a grid by default, and the details menu item switches it to a list.
		assertTrue(list(a) instanceof GridView);
		shadowOf(a).clickMenuItem(R.id.menu_item_view_mode_details);
		waitLoaded(a);
		assertTrue(list(a) instanceof ListView);
		assertEquals(Arrays.asList("Big Trip"), titles(list(a)));

		// Audio keeps its own (default) mode.
		a.onMenuItemSelected(new DrawerFragment.MenuItem2(new app.content.Container("A", "Audio", "0")));
		waitLoaded(a);
		click(a, "Artists");
		assertTrue(list(a) instanceof GridView);

		a.onMenuItemSelected(new DrawerFragment.MenuItem2(new app.content.Container("V", "Video", "0")));
		waitLoaded(a);
		click(a, "Movies");
		assertTrue(list(a) instanceof ListView);
	}

	@Test
	public void refreshReloadsAndRetryRecoversFromFailure() throws Exception {
		BrowseCDSActivity a = browse();
		click(a, "Movies");
		shadowOf(a).clickMenuItem(R.id.menu_item_refresh);
		// Right after refresh, the status is 1 and the toolbar progress bar is showing; waitLoaded
		// then finds status 2.
		assertEquals(1, a.currentContainer.status);
		assertEquals(View.VISIBLE, a.findViewById(R.id.progressBarToolbar).getVisibility());
		waitLoaded(a);
		assertEquals(2, a.currentContainer.status);
		assertEquals(Arrays.asList("Big Trip"), titles(list(a)));

		// The server goes away: a page not yet seen fails and offers Retry.
		back(a);
		// The port is saved before the stop, so that the second server can listen where the stored
		// session points.
		int port = fixture.server.getCdsPort();
		fixture.stop();
		// Series has not been loaded yet, so with the server gone it fails: status 4, the failure
		// message, and Retry visible.
		click(a, "Series");
		assertEquals(4, a.currentContainer.status);
		assertEquals(View.VISIBLE, retry(a).getVisibility());
		assertEquals(a.getString(R.string.failed_to_load_content),
				((TextView) a.findViewById(R.id.textViewEmpty)).getText().toString());

		// It comes back on the same port; Retry loads the page.
		MediaServer again = new MediaServer(tmp.getRoot().toPath(), MediaFixture.PASSWORD,
				Arrays.asList(MediaFixture.USER), port, 0, 0);
		// The brand comes from the old server and the edition is set to PRO before start. The
		// try/finally stops the new server even when an assertion fails.
		again.setBrand(fixture.server.getBrand());
		again.setEdition("PRO");
		again.start();
		try {
			retry(a).performClick();
			waitLoaded(a);
			assertEquals(2, a.currentContainer.status);
			assertEquals(Arrays.asList("Northern Lights"), titles(list(a)));
		} finally {
			again.stop();
		}
	}

	@Test
	public void pagesThroughContainerLargerThanOnePage() throws Exception {
		Path movies = tmp.getRoot().toPath().resolve("Movies");
		Files.createDirectories(movies);
		// Names run from "Film 000" to "Film 499"; with Big Trip that makes 501 items. A set of
		// 501 distinct titles shows that no item came back twice across pages.
		for (int i = 0; i < 500; i++) {
			Files.write(movies.resolve(String.format("Film %03d.mp4", i)), new byte[10]);
		}
		BrowseCDSActivity a = browse();
		click(a, "Movies");
		List<String> titles = titles(list(a));
		assertEquals(501, titles.size());
		assertEquals(501, a.currentContainer.totalMatched);
		assertEquals(501, new java.util.HashSet<>(titles).size());
		assertTrue(titles.contains("Big Trip"));
		assertTrue(titles.contains("Film 499"));
	}

	@Test
	public void expiredTokenIsRenewedAndRefusedSessionReturnsToLauncher() throws Exception {
		BrowseCDSActivity a = browse();
		// With the tokens expired, Movies still loads, so the expired token was renewed.
		fixture.server.expireTokens();
		click(a, "Movies");
		assertEquals(2, a.currentContainer.status);
		assertEquals(Arrays.asList("Big Trip"), titles(list(a)));

		// The token expires again and the server now refuses the login.
		fixture.server.expireTokens();
		// The brand changes and the tokens expire again, so renewal is refused; refresh then ends
		// at the launcher, logged out.
		fixture.server.setBrand("Other");
		back(a);
		shadowOf(a).clickMenuItem(R.id.menu_item_refresh);
		ServerUi.waitFor("the launcher", a::isFinishing);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CDSLauncher.class.getName(), next.getComponent().getClassName());
		assertFalse(App.instance.isLoggedIn());
	}

	@Test
	public void logoutReturnsToLauncherWhichStaysThere() throws Exception {
		BrowseCDSActivity a = browse();
		// Logout finishes the screen at once and starts the launcher. The launcher built from that
		// intent stays open, starts nothing, and lists the one saved server.
		shadowOf(a).clickMenuItem(R.id.menu_item_logout);
		assertTrue(a.isFinishing());
		assertFalse(App.instance.isLoggedIn());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CDSLauncher.class.getName(), next.getComponent().getClassName());

		Activity launcher = Robolectric.buildActivity(CDSLauncher.class, next).setup().get();
		assertFalse(launcher.isFinishing());
		assertNull(shadowOf(launcher).getNextStartedActivity());
		ListView servers = launcher.findViewById(android.R.id.list);
		assertEquals(1, servers.getCount());
	}

	@Test
	public void anotherServerAfterLogoutShowsItsOwnPages() throws Exception {
		BrowseCDSActivity a = browse();
		click(a, "Movies");
		shadowOf(a).clickMenuItem(R.id.menu_item_logout);
		// After logout the first server is stopped, and a new fixture serves a folder that also
		// holds Second Film. The list must show that film, so the page comes from the new server.
		fixture.stop();
		Path other = tmp.newFolder("other").toPath();
		Files.createDirectories(other.resolve("Movies"));
		Files.write(other.resolve("Movies/Second Film.mp4"), new byte[10]);
		fixture = new MediaFixture(other, 0);
		assertNull(fixture.login(fixture.addServer()));
		a = open();
		click(a, "Movies");
		assertEquals(Arrays.asList("Big Trip", "Second Film"), titles(list(a)));
	}

	@Test
	public void emptyContainerShowsEmptyMessage() throws Exception {
		Path empty = tmp.newFolder("empty").toPath();
		// Built by hand over an empty folder, so Movies has no children.
		MediaServer server = new MediaServer(empty, MediaFixture.PASSWORD, Arrays.asList(MediaFixture.USER), 0, 0, 0);
		server.setBrand(new app.cache.RequestSigner(MediaFixture.PASSWORD).authorization.split(" ")[0]);
		server.setEdition("PRO");
		server.start();
		try {
			Server s = new Server();
			s.name = "Empty";
			s.address = "127.0.0.1";
			s.port = server.getCdsPort();
			s.username = MediaFixture.USER;
			s.hashedPassword = app.cache.RequestSigner.sign(MediaFixture.USER, MediaFixture.PASSWORD);
			App.instance.serverStore.saveServer(s);
			// doInBackground runs the login synchronously, and a null result means it succeeded.
			assertNull(new app.cache.LoginTask(null).doInBackground(s));
			BrowseCDSActivity a = open();
			click(a, "Movies");
			assertEquals(2, a.currentContainer.status);
			// An empty page shows R.string.empty with Retry GONE, unlike a failed page, which
			// shows Retry.
			assertEquals(0, list(a).getCount());
			TextView message = a.findViewById(R.id.textViewEmpty);
			assertEquals(View.VISIBLE, message.getVisibility());
			assertEquals(a.getString(R.string.empty), message.getText().toString());
			assertEquals(View.GONE, retry(a).getVisibility());
		} finally {
			server.stop();
		}
	}

	@Test
	public void loadDataAndRunRunsTheActionOnceTheContainerIsLoaded() throws Exception {
		BrowseCDSActivity a = browse();
		int[] runs = {0};
		// findChild("V_S") takes the child of the current root with that id.
		app.content.Container series = (app.content.Container) a.currentContainer.findChild("V_S");
		a.loadDataAndRun(series, app.content.Request.defaultMode, () -> runs[0]++);
		// While the container loads, a progress dialog shows. The action runs once the load ends,
		// and the field is null again afterwards.
		assertTrue(a.progressDialog.isShowing());
		ServerUi.waitFor("the run", () -> runs[0] == 1);
		assertNull(a.progressDialog);
		assertNotNull(App.instance.mediaIndex.findFolder(series));

		// Cancelling the progress dialog abandons the action.
		app.content.Container movies = (app.content.Container) a.currentContainer.findChild("V_M");
		a.loadDataAndRun(movies, app.content.Request.defaultMode, () -> runs[0] += 10);
		android.os.AsyncTask<?, ?, ?> load = a.retainedState.pendingLoadTask;
		// Cancelling the dialog while the load is pending abandons the action: once the task has
		// finished, the count is still 1.
		a.progressDialog.cancel();
		ServerUi.waitFor("the cancelled load", () -> load.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertEquals(1, runs[0]);

		// Once loaded, it runs at once.
		a.loadDataAndRun(series, app.content.Request.defaultMode, () -> runs[0]++);
		assertEquals(2, runs[0]);
	}

	@Test
	public void keysOpenSearchAndAudioPlayer() throws Exception {
		BrowseCDSActivity a = browse();
		// S opens search, scoped to the current container id, V.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_S, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S)));
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchCDSActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("V", search.getStringExtra("containerId"));

		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_M, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M)));
		assertEquals(AudioPlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Info opens the player only when something is queued.
		a.onKeyDown(KeyEvent.KEYCODE_INFO, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO));
		assertNull(shadowOf(a).getNextStartedActivity());

		// Play starts the selected video of a video list.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("videoPlayer", "INTERNAL").apply();
		click(a, "Folders");
		click(a, "Movies");
		list(a).setSelection(0);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(a.currentContainer.children.get(0).id, play.getStringExtra("id"));
	}
}
