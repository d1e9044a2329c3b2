/*
 * Tests of the worker that trims the audio cache, run inside an AudioRig over a temporary folder.
 * track() plants sparse files under AudioPlayerService.audioCacheDir, aged in hours back from one
 * fixed instant. cleanUp() enqueues the worker and polls until it finishes, and each test then
 * checks which files survive. Between them they cover scheduling on service creation, the
 * fifteen-minute spacing kept through the audioPlayerCacheLastCleanup preference, and keeping the
 * current and next queue tracks.
 */
package com.garsavia.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.garsavia.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import app.content.BrowseNode;
import app.content.Episode2;

/** The audio cache clean-up: past the size limit the oldest files go, down to 90% of it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheCleanupWorkerTest {
	private static final long MIB = 1024 * 1024;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private AudioRig rig;
	private SharedPreferences prefs;
	/**
	 * Taken once, so every file's age is measured from the same instant.
	 */
	private final long now = System.currentTimeMillis();

	@Before
	public void setUp() throws Exception {
		rig = new AudioRig(tmp.getRoot().toPath());
		prefs = PreferenceManager.getDefaultSharedPreferences(rig.app);
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	/** A cached track of the given size (sparse, so it costs no disk), last played hoursAgo. */
	private File track(String path, long size, int hoursAgo) throws Exception {
		File file = new File(AudioPlayerService.audioCacheDir, path);
		file.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.setLength(size);
		}
		// The long literal keeps the multiplication in long. setLastModified returns false on
		// failure, so the assert catches a time that did not stick.
		assertTrue(file.setLastModified(now - hoursAgo * 3600_000L));
		return file;
	}

	private WorkInfo.State cleanUp() throws Exception {
		OneTimeWorkRequest request = OneTimeWorkRequest.from(AudioCacheCleanupWorker.class);
		WorkManager.getInstance(rig.app).enqueue(request);
		// A finished state is SUCCEEDED, FAILED or CANCELLED; returning it lets a test tell a
		// refused run from a completed one.
		AudioRig.await("clean-up", () -> state(request).isFinished());
		return state(request);
	}

	private WorkInfo.State state(OneTimeWorkRequest request) {
		try {
			// Checked exceptions from the future are rethrown as AssertionError, so state() can be
			// used inside the polling lambda.
			return WorkManager.getInstance(rig.app).getWorkInfoById(request.getId()).get().getState();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void serviceSchedulesTheCleanupWhichDeletesTheOldestFiles() throws Exception {
		File a = track("Old Band/One/01 A.mp3", 40 * MIB, 4);
		File b = track("Old Band/Two/01 B.mp3", 40 * MIB, 3);
		File c = track("New Band/Three/01 C.mp3", 40 * MIB, 2);
		File d = track("New Band/Four/01 D.mp3", 40 * MIB, 1);
		Robolectric.buildService(AudioPlayerService.class).create();
		List<WorkInfo> scheduled = WorkManager.getInstance(rig.app).getWorkInfosForUniqueWork("AudioCacheCleanupWorker").get();
		assertEquals(1, scheduled.size());
		// The worker writes this preference when it runs, so its presence shows the scheduled
		// clean-up has run.
		AudioRig.await("first run", () -> prefs.contains("audioPlayerCacheLastCleanup"));
		// 160 MiB is past the 128 MiB limit: the two oldest go, leaving 80 MiB, under 90% of it.
		assertFalse(a.exists());
		assertFalse(b.exists());
		assertTrue(c.exists());
		assertTrue(d.exists());
		assertFalse(new File(AudioPlayerService.audioCacheDir, "Old Band").exists());
	}

	@Test
	public void cleanupRunsPastTheLimitAndAtMostEveryFifteenMinutes() throws Exception {
		// The free edition keeps its fixed 128 MiB whatever size the settings hold.
		prefs.edit().putString("audioPlayerCacheSize", "1").apply();
		File old = track("Band/Album/01 Old.mp3", 64 * MIB, 3);
		File recent = track("Band/Album/02 Recent.mp3", 64 * MIB, 2);
		// Two 64 MiB files make exactly 128 MiB, which is not past the limit, so the run succeeds
		// and deletes nothing.
		assertEquals(WorkInfo.State.SUCCEEDED, cleanUp());
		assertTrue(old.exists());
		assertTrue(recent.exists());

		File newest = track("Band/Album/03 Newest.mp3", 1, 1);
		// One more byte puts the cache past the limit, but the last run was recorded less than
		// fifteen minutes ago, so this run fails and deletes nothing.
		assertEquals(WorkInfo.State.FAILED, cleanUp());
		assertTrue(old.exists());

		prefs.edit().putLong("audioPlayerCacheLastCleanup", now - 16 * 60_000L).apply();
		// With the last run 16 minutes back, the clean-up goes ahead. Deleting the oldest file
		// leaves 64 MiB plus one byte, under 90% of 128 MiB (about 115 MiB), so the rest stay.
		assertEquals(WorkInfo.State.SUCCEEDED, cleanUp());
		assertFalse(old.exists());
		assertTrue(recent.exists());
		assertTrue(newest.exists());
	}

	@Test
	public void cleanupKeepsTheCurrentAndNextTracks() throws Exception {
		ArrayList<BrowseNode> album = rig.album();
		App.instance.getPlaybackQueue().enqueueTracks(album, album.get(0));
		File current = track(((Episode2) album.get(0)).getPath(), 50 * MIB, 9);
		File next = track(((Episode2) album.get(1)).getPath(), 30 * MIB, 8);
		File older = track("Band/Album/01 Older.mp3", 40 * MIB, 3);
		File newer = track("Band/Album/02 Newer.mp3", 10 * MIB, 2);
		// 130 MiB is past the limit. current and next are the oldest but are kept, so older goes
		// instead, leaving 90 MiB, under the 115 MiB target, and newer stays.
		assertEquals(WorkInfo.State.SUCCEEDED, cleanUp());
		assertTrue(current.exists());
		assertTrue(next.exists());
		assertFalse(older.exists());
		assertTrue(newer.exists());
	}

	@Test
	public void cleanupKeepsTheCurrentTrackAmongAHundredCachedFiles() throws Exception {
		ArrayList<BrowseNode> album = rig.album();
		App.instance.getPlaybackQueue().enqueueTracks(album, album.get(0));
		File current = track(((Episode2) album.get(0)).getPath(), 130 * MIB, 9);
		for (int i = 0; i < 100; i++) {
			track("Band/Album/" + i + ".mp3", 1, 2);
		}
		// The current track alone exceeds the limit; the run must still succeed and keep it.
		assertEquals(WorkInfo.State.SUCCEEDED, cleanUp());
		assertTrue(current.exists());
	}
}
