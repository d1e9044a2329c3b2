/*
 * Checks the scheduled clean-up of the image and thumbnail caches. The tests expect the cache
 * folders of a database id, and its row in old_server_database_ids, to be removed once that row is
 * older than the age limit and no saved server still has the id. The first test creates the row
 * through the launcher's delete action; the second writes rows directly. Both then run the unique
 * work ImageCacheCleanupWorker by hand through WorkManagerImpl and inspect the folders and the
 * table.
 */
package com.garsavia.cache;

import static com.garsavia.ui.image.ImageFolder.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.garsavia.App;
import com.garsavia.MediaFixture;
import com.garsavia.R;
import com.garsavia.StartApp;
import com.garsavia.ui.CDSLauncher;
import com.garsavia.ui.image.ImageFolder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Date;
import java.util.List;

import app.db.ServerStore;
import app.http.Server;
import app.log.ErrorLogger;
import app.server.ui.ManageServersFragment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheCleanupWorkerTest {
	/**
	 * One hour in milliseconds; the rows are back-dated by multiples of it.
	 */
	private static final long HOUR = 3600000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MediaFixture fixture;

	@After
	public void stop() {
		if (fixture != null) {
			fixture.stop();
		}
	}

	/** Runs the clean-up the launcher scheduled, as WorkManager does when its time comes. */
	private static void runScheduledCleanup() throws Exception {
		// Exactly one unique work entry must exist, so a launcher that scheduled none fails here.
		// startWork runs that entry by its id, and idle() follows.
		List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
				.getWorkInfosForUniqueWork("ImageCacheCleanupWorker").get();
		assertEquals(1, work.size());
		WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).startWork(work.get(0).getId().toString());
		idle();
	}

	private static File[] cacheFolders(String databaseId) {
		// Each database id has two cache folders, one named ImageCache and one named
		// ThumbnailCache, both resolved through ErrorLogger.getCacheDir.
		return new File[] {ErrorLogger.getCacheDir("ImageCache", databaseId), ErrorLogger.getCacheDir("ThumbnailCache", databaseId)};
	}

	private static long recorded(String databaseId) {
		// Counts the table rows for the id: 1 means a recorded deletion is still pending, and 0
		// means the clean-up removed it.
		return DatabaseUtils.queryNumEntries(App.instance.serverStore.db, "old_server_database_ids", "database_id = ?",
				new String[] {databaseId});
	}

	@Test
	public void removesTheCachesOfADeletedServerOnceTheAgeHasPassed() throws Exception {
		fixture = ImageFolder.start(tmp.getRoot().toPath());
		String databaseId = App.instance.cdsClient.databaseId;
		for (File folder : cacheFolders(databaseId)) {
			// A file in each folder checks that folders with content are removed, not only empty
			// ones.
			assertTrue(new File(folder, "1234.jpg").createNewFile());
		}
		// The user logs out and deletes the server from the launcher's list.
		App.instance.logout();
		// WorkManager is started before the launcher opens, so the launcher can schedule the
		// clean-up.
		StartApp.startWorkManager();
		CDSLauncher launcher = Robolectric.buildActivity(CDSLauncher.class, new Intent("com.garsavia.ui.CDSLauncher.LOGOUT"))
				.setup().get();
		ManageServersFragment servers = (ManageServersFragment) launcher.getSupportFragmentManager()
				.findFragmentByTag("ManageServersFragment");
		// A long click starts the list's action mode, and the delete item of its menu removes the
		// server.
		servers.serverList.getChildAt(0).performLongClick();
		MenuBuilder actions = (MenuBuilder) servers.actionMode.getMenu();
		actions.performItemAction(actions.findItem(R.id.menu_item_delete), 0);
		idle();
		assertEquals(1, recorded(databaseId));

		// The deletion is recorded as older than the age.
		ServerStore.recordOldDatabaseId(App.instance.serverStore.db, databaseId, new Date(System.currentTimeMillis() - 73 * HOUR));
		runScheduledCleanup();
		for (File folder : cacheFolders(databaseId)) {
			assertFalse(folder.exists());
		}
		assertEquals(0, recorded(databaseId));
	}

	@Test
	public void keepsTheCachesOfKnownServersAndOfRecentDeletions() throws Exception {
		ServerStore store = App.instance.serverStore;
		// A server never connected has no database id; it must not stop the clean-up.
		Server unconnected = new Server();
		unconnected.address = "127.0.0.1";
		unconnected.accessGroupId = "1";
		store.saveServer(unconnected);
		Server known = new Server();
		known.address = "127.0.0.1";
		known.accessGroupId = "1";
		known.databaseId = "known";
		store.saveServer(known);
		// 73 hours lies past the age limit and 71 hours within it. So "gone" is removed, "recent"
		// is kept, and "known" is old enough but kept because a saved server still has that id.
		Date old = new Date(System.currentTimeMillis() - 73 * HOUR);
		ServerStore.recordOldDatabaseId(store.db, "gone", old);
		ServerStore.recordOldDatabaseId(store.db, "known", old);
		ServerStore.recordOldDatabaseId(store.db, "recent", new Date(System.currentTimeMillis() - 71 * HOUR));
		for (String id : new String[] {"gone", "known", "recent"}) {
			for (File folder : cacheFolders(id)) {
				assertTrue(folder.mkdirs());
			}
		}
		// Starting the launcher schedules the clean-up; runScheduledCleanup then finds exactly one
		// entry.
		StartApp.startLauncher();
		runScheduledCleanup();
		assertFalse(cacheFolders("gone")[0].exists() || cacheFolders("gone")[1].exists());
		assertEquals(0, recorded("gone"));
		for (String id : new String[] {"known", "recent"}) {
			assertTrue(cacheFolders(id)[0].exists() && cacheFolders(id)[1].exists());
			assertEquals(1, recorded(id));
		}
	}
}
