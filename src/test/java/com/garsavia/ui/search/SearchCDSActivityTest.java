/*
 * Exercises the search screen against the local media server each test logs in to in login and
 * stops in stopServer. open builds SearchCDSActivity for container V, search delivers a query
 * through onNewIntent, and results waits until searchTask is cleared before reading every row as
 * its title plus the subtitle the adapter shows. So each expected string pairs a title with its
 * category. The tests cover plain queries, results brought back from saved state after the process
 * is gone, and an episode search that skips the list.
 */
package com.garsavia.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.cache2.MediaIndex;
import app.content.BrowseNode;

import com.garsavia.App;
import com.garsavia.MediaFixture;
import com.garsavia.R;
import com.garsavia.StartApp;
import com.garsavia.ui.video.VideoDetailsActivity;

import browse.CdsResultsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Searching the stand-in server from the browse screen's search. */
@RunWith(RobolectricTestRunner.class)
public class SearchCDSActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MediaFixture fixture;

	@Before
	public void login() throws Exception {
		StartApp.startWorkManager();
		fixture = new MediaFixture(tmp.getRoot().toPath(), 0);
		// login returns the error it met, null on success.
		assertNull(fixture.login(fixture.addServer()));
	}

	@After
	public void stopServer() {
		fixture.stop();
	}

	/** The search screen as the browse screen's search menu opens it in Video. */
	private static ActivityController<SearchCDSActivity> open(Intent intent) {
		// setClass keeps whatever action and extras the caller set, such as the episode search's
		// action and query, and adds only the target and the container id.
		return Robolectric.buildActivity(SearchCDSActivity.class,
				intent.setClass(App.instance, SearchCDSActivity.class).putExtra("containerId", "V")).setup();
	}

	/** Submits a query as the search view does: a new ACTION_SEARCH intent to the single-top activity. */
	private static List<String> search(SearchCDSActivity a, String query) throws InterruptedException {
		a.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		return results(a);
	}

	private static List<String> results(SearchCDSActivity a) throws InterruptedException {
		// searchTask is cleared when a search ends; reading the list before that could see an
		// empty or earlier result.
		app.server.ui.ServerUi.waitFor("the search", () -> a.searchTask == null);
		CdsResultsFragment results = (CdsResultsFragment) a.getSupportFragmentManager().findFragmentById(R.id.contentFragmentContainer);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < results.listView.getCount(); i++) {
			BrowseNode node = results.results.get(i);
			// Each row is built straight from the adapter, so the subtitle read is the one the
			// list would show for that row.
			TextView label = results.listView.getAdapter().getView(i, null, results.listView).findViewById(R.id.textViewSubtitle);
			rows.add(node.title + " : " + label.getText());
		}
		return rows;
	}

	@Test
	public void listsResultsByCategoryAndNothingForAnAbsentTitle() throws Exception {
		SearchCDSActivity a = open(new Intent()).get();
		assertEquals(Arrays.asList("Big Trip : Movies"), search(a, "trip"));
		// The query with leading spaces still matches, and a title found in two categories gives
		// one row per category, in that order.
		assertEquals(Arrays.asList("Northern Lights : Series", "Northern Lights : Folders"), search(a, "  northern"));
		// No match gives an empty list rather than an error row.
		assertEquals(Arrays.asList(), search(a, "Nowhere"));
	}

	@Test
	public void resultsAreSearchedAgainAfterTheProcessEnded() throws Exception {
		ActivityController<SearchCDSActivity> first = open(new Intent());
		assertEquals(Arrays.asList("Big Trip : Movies"), search(first.get(), "trip"));
		Bundle state = new Bundle();
		// Saving the state and then destroying the activity mimics the system removing it along
		// with the process.
		first.saveInstanceState(state).pause().stop().destroy();
		// A new process: no client, no results held.
		App.instance.mediaIndex = new MediaIndex(App.instance);
		App.instance.setCdsClient(null);

		// setup(state) restores from the saved bundle; with no client and an empty index, the rows
		// can only come from searching again.
		SearchCDSActivity a = Robolectric.buildActivity(SearchCDSActivity.class,
				new Intent(App.instance, SearchCDSActivity.class).putExtra("containerId", "V")).setup(state).get();
		assertEquals(Arrays.asList("Big Trip : Movies"), results(a));
	}

	@Test
	public void singleMatchingEpisodeOpensItsDetails() throws Exception {
		// An episode search naming a series and season that matches a single episode finishes the
		// search screen and opens that episode's details instead of listing it.
		Intent intent = new Intent("com.garsavia.ui.search.SearchCDSActivity.ACTIONS_SERIES_GUIDE_EPISODE_SEARCH")
				.putExtra(SearchManager.QUERY, "Dawn")
				.putExtra("series", "Northern Lights")
				.putExtra("seasonNumber", 1);
		SearchCDSActivity a = open(intent).get();
		app.server.ui.ServerUi.waitFor("the search", () -> a.searchTask == null);
		assertTrue(a.isFinishing());
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoDetailsActivity.class.getName(), details.getComponent().getClassName());
		// Only the prefix of the id is checked; the rest identifies the episode and is not fixed
		// by the test.
		assertTrue(details.getStringExtra("id").startsWith("V_S^SER_1^SEA_1^MI_"));
	}
}
