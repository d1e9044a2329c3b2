/*
 * Checks how the app hands episodes to and from the external JalteZo tracker. Opening a show or
 * episode starts the tracker's view-episode intent when the package manager resolves it, and
 * otherwise shows a dialog that sends the user to the store. The app's extension service turns a
 * tracker episode request into a search, and that search opens the one matching episode's details.
 * A `DetailsPage` on a fresh media folder supplies the activity and is closed after each test.
 */
package app.jaltezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.battlelancer.jaltezo.api.Episode;
import com.battlelancer.jaltezo.api.Intents;
import com.battlelancer.jaltezo.api.JalteZoExtension;
import com.garsavia.App;
import com.garsavia.jaltezo.GarsaViaExtension;
import com.garsavia.ui.search.SearchCDSActivity;
import com.garsavia.ui.video.DetailsPage;
import com.garsavia.ui.video.VideoDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JalteZoLauncherTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private DetailsPage page;

	@Before
	public void openDetails() throws Exception {
		page = new DetailsPage(tmp.newFolder("media").toPath());
	}

	@After
	public void stop() {
		page.close();
	}

	@Test
	public void episodeOpensInInstalledTracker() {
		// Registers the tracker's activity and a view-episode filter in the shadow package
		// manager, so the launcher's intent resolves.
		ComponentName tracker = new ComponentName("com.battlelancer.jaltezo", "com.battlelancer.jaltezo.EpisodeActivity");
		shadowOf(App.instance.getPackageManager()).addActivityIfNotPresent(tracker);
		IntentFilter filter = new IntentFilter(Intents.ACTION_VIEW_EPISODE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(App.instance.getPackageManager()).addIntentFilterForActivity(tracker, filter);
		// Show and episode ids are passed as strings and arrive as int extras 12 and 34.
		JalteZoLauncher.openShowOrEpisode(page.activity, "12", "34");
		Intent intent = page.nextActivity();
		assertEquals(Intents.ACTION_VIEW_EPISODE, intent.getAction());
		assertEquals(12, intent.getIntExtra(Intents.EXTRA_SHOW_TVDBID, 0));
		assertEquals(34, intent.getIntExtra(Intents.EXTRA_EPISODE_TVDBID, 0));
	}

	@Test
	public void absentTrackerIsOfferedForInstall() {
		// With no tracker registered, no activity starts and an install offer is shown instead.
		JalteZoLauncher.openShowOrEpisode(page.activity, "12", null);
		assertNull(page.nextActivity());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the click's posted work run before the started intent is read.
		ShadowLooper.idleMainLooper();
		// Accepting the offer opens the store page for the tracker's package.
		assertEquals("market://details?id=com.battlelancer.jaltezo", page.nextActivity().getDataString());
	}

	@Test
	public void extensionEpisodeRequestOpensEpisodeSearch() throws Exception {
		// An update request for entity 7 with an episode titled "Pilot (Part II)" of Northern
		// Lights, season 1.
		Intent request = new Intent(JalteZoExtension.ACTION_UPDATE)
				.setComponent(new ComponentName(App.instance, GarsaViaExtension.class))
				.putExtra(JalteZoExtension.EXTRA_ENTITY_IDENTIFIER, 7)
				.putExtra(JalteZoExtension.EXTRA_EPISODE, new Episode.Builder()
						.title("Pilot (Part II)").showTitle("Northern Lights").season(1).build().toBundle());
		GarsaViaExtension extension = Robolectric.buildService(GarsaViaExtension.class, request).create().startCommand(0, 1).get();
		long deadline = System.currentTimeMillis() + 20000;
		// Polls for up to 20 seconds until the extension has published an action.
		while (extension.getPublishedAction() == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		Intent search = extension.getPublishedAction().getViewIntent();
		assertEquals(SearchCDSActivity.class.getName(), search.getComponent().getClassName());
		// The parenthesised part of the title is dropped from the search query.
		assertEquals("Pilot", search.getStringExtra("query"));

		// The search finds the one episode of that show and season and opens its details.
		SearchCDSActivity activity = Robolectric.buildActivity(SearchCDSActivity.class, search).setup().get();
		Intent details = null;
		deadline = System.currentTimeMillis() + 20000;
		// Polls for up to 20 seconds, idling the main looper, until the search starts an activity.
		while (details == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
			details = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(VideoDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The single episode of that show and season in the fixture, season 1, item 6.
		assertEquals("V_S^SER_1^SEA_1^MI_6", details.getStringExtra("id"));
	}
}
