package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.cache2.MediaIndex;
import app.content.ApiResponse;
import app.content.BrowseRequest;
import app.content.Container;
import app.content.ContainerPage;
import app.content.Request;
import app.server.ui.ServerUi;
import app.util3.AppUtils;

import com.garsavia.App;
import com.garsavia.MediaFixture;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Browse requests against the stand-in: the response cache, paging and token renewal. */
@RunWith(RobolectricTestRunner.class)
public class CdsRequestTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by `login`, which every test calls first, and stopped after each test.
	 */
	private MediaFixture fixture;

	@After
	public void stopServer() {
		fixture.stop();
	}

	/**
	 * Writes `extraMovies` ten-byte files named "Film 000.mp4", "Film 001.mp4" and so on beside
	 * the fixture's own movie, so the Movies container holds extraMovies + 1 rows. `login` returns
	 * null on success.
	 */
	private void login(int extraMovies) throws Exception {
		Path movies = tmp.getRoot().toPath().resolve("Movies");
		Files.createDirectories(movies);
		for (int i = 0; i < extraMovies; i++) {
			Files.write(movies.resolve(String.format("Film %03d.mp4", i)), new byte[10]);
		}
		fixture = new MediaFixture(tmp.getRoot().toPath(), 0);
		assertNull(fixture.login(fixture.addServer()));
	}

	/** What a task reported to its listener, in order. */
	private static final class Recorder implements CdsRequestTask.ResponseListener {
		/**
		 * One entry per progress report, in the form "progress <status> <row count>".
		 */
		final List<String> events = new ArrayList<>();
		boolean finished;
		Exception error;

		@Override
		public void onPendingLoadFinished(Exception e) {
		}

		@Override
		public void onFinished(Exception e, Request request, CdsRequestTask caller) {
			error = e;
			finished = true;
		}

		@Override
		public void onProgress(ApiResponse[] progress) {
			ContainerPage page = (ContainerPage) progress[0];
			events.add("progress " + page.status + " " + page.children.size());
		}
	}

	/**
	 * Starts the task on the parallel executor with all requests and blocks until the listener
	 * reports it finished.
	 */
	private static Recorder run(Request... requests) throws InterruptedException {
		Recorder recorder = new Recorder();
		AppUtils.executeParallel(new CdsRequestTask(recorder), requests);
		ServerUi.waitFor("the task", () -> recorder.finished);
		return recorder;
	}

	private static BrowseRequest movies() {
		// The Movies container, id "V_M", under the video root "V".
		return new BrowseRequest(new Container("V_M", "Movies", "V"));
	}

	private static ContainerPage page(String id) {
		return (ContainerPage) App.instance.mediaIndex.getObject(id);
	}

	@Test
	public void pageSeenBeforeShowsFromCacheThenFromServer() throws Exception {
		login(0);
		assertNull(run(movies()).error);
		MediaIndex index = App.instance.mediaIndex;

		// A new start of the app: nothing in memory, the cached rows remain.
		index.objects.remove("V_M");
		index.keys.clear();
		Recorder again = run(movies());
		assertNull(again.error);
		// A single progress report with status 3 and the one cached row arrives first; the
		// finished page then has status 2.
		assertEquals("[progress 3 1]", again.events.toString());
		assertEquals(2, page("V_M").status);

		// A parent answered from the cache still lets the task load the page it was started for.
		index.objects.remove("V_M");
		// The first request is answered from the cache, and the second, for Series, must still be
		// fetched.
		assertNull(run(movies(), new BrowseRequest(new Container("V_S", "Series", "V"))).error);
		assertEquals(2, page("V_M").status);
		assertEquals("Northern Lights", page("V_S").children.get(0).title);

		// The page's token is known and matches: the cached page is used as it is.
		index.objects.remove("V_M");
		// With the server stopped, the run only passes if the cached page is used without asking
		// the server.
		fixture.stop();
		Recorder offline = run(movies());
		assertNull(offline.error);
		assertEquals(2, page("V_M").status);
		assertEquals("Big Trip", page("V_M").children.get(0).title);
	}

	@Test
	public void otherModesAreNotAnsweredFromTheDefaultModesCache() throws Exception {
		login(0);
		assertNull(run(movies()).error);
		App.instance.mediaIndex.objects.remove("V_M");
		// Chooses a mode that differs from the default: 1 when the default is 4, otherwise 4.
		int other = Request.defaultMode == 4 ? 1 : 4;
		assertNull(run(new BrowseRequest("V_M", "V", "Movies", 1, other)).error);
		// Looked up by mode, so this page cannot be the default mode's cached one.
		ContainerPage page = (ContainerPage) App.instance.mediaIndex.getObjectByType("V_M", other);
		assertNotNull(page);
		assertEquals(1, page.children.size());
	}

	@Test
	public void exactlyOnePageIsFetchedWhole() throws Exception {
		// 499 extra files plus Big Trip give 500 rows, a single full fetch whose total matches.
		login(499);
		assertNull(run(movies()).error);
		assertEquals(500, page("V_M").children.size());
		assertEquals(500, page("V_M").totalMatched);
	}

	@Test
	public void containerLargerThanOneFetchIsCachedInPartsAndReadWhole() throws Exception {
		// 500 extra files give 501 rows, more than one fetch, yet after a simulated restart one
		// progress report carries all 501.
		login(500);
		assertNull(run(movies()).error);
		App.instance.mediaIndex.objects.remove("V_M");
		App.instance.mediaIndex.keys.clear();
		Recorder again = run(movies());
		assertEquals("[progress 3 501]", again.events.toString());
		assertEquals(501, page("V_M").children.size());
	}

	@Test
	public void expiredTokenIsRenewedOnceAndTheWholeFolderAskedAgain() throws Exception {
		// 519 extra files give 520 rows, which the task must all load after renewing the expired
		// token.
		login(519);
		String token = App.instance.cdsClient.authToken;
		fixture.server.expireTokens();
		assertNull(run(movies()).error);
		assertEquals(520, page("V_M").children.size());
		assertTrue(!token.equals(App.instance.cdsClient.authToken));
		// The renewed token is also stored on the saved server.
		assertEquals(App.instance.cdsClient.authToken, App.instance.serverStore.getLastConnectedServer().authToken);
	}
}
