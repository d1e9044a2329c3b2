/*
 * Tests the series page against a VideoStage whose metadata service serves records from files that
 * tests can rewrite or delete. openSeries logs in, opens the Series container and then Northern
 * Lights. Each test then waits for the overview, since the page fetches its details in the
 * background. The first test also stops the service and reopens the page to see the same details
 * come from the metadata store.
 */
package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.garsavia.App;
import com.garsavia.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.file.Files;

import model.ReportPayload;

/** The series page: its details from the TV metadata service, kept in metadata.db. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class SeriesBrowseFragmentTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	VideoStage stage;

	@After
	public void stop() {
		// Guarded because a test may fail before it assigns stage.
		if (stage != null) stage.stop();
	}

	private SeriesBrowseFragment openSeries() {
		stage.login();
		stage.open("Series");
		return (SeriesBrowseFragment) stage.open("Northern Lights");
	}

	private static String text(SeriesBrowseFragment page, int id) {
		// A view missing from detailsLayout makes this throw.
		return String.valueOf(((TextView) page.detailsLayout.findViewById(id)).getText());
	}

	@Test
	public void seriesDetailsComeFromServiceThenFromDatabase() throws Exception {
		stage = new VideoStage(tmp.getRoot());
		SeriesBrowseFragment page = openSeries();
		VideoStage.waitFor("the overview", () -> "Lights over a northern town.".equals(String.valueOf(page.descriptionView.getText())));
		assertEquals("Drama, Mystery", text(page, R.id.textViewGenre));
		assertEquals("Ann Lee, Bo Ray", text(page, R.id.textViewActors));
		assertEquals("1 season", String.valueOf(page.countView.getText()));
		VideoStage.waitFor("the banner", () -> page.posterView.getVisibility() == View.VISIBLE);
		// The IMDb link opens the series' title.
		assertEquals("tt0071", page.imdbId);
		// Menu item 300 must start an activity whose data is the imdb URI built from imdbId.
		page.onOptionsItemSelected(new RoboMenuItem(300));
		assertEquals("imdb:///title/tt0071", shadowOf(stage.browse).getNextStartedActivity().getDataString());

		// Stored: with the service gone, the page shows the same details from metadata.db.
		stage.metadata.stop();
		// The stored record is looked up by the page's response and must hold the banner URL under
		// the stage's base address.
		ReportPayload stored = App.instance.metadataStore.findSeries(page.response);
		assertEquals(stage.base + "/banners/graphical/71.jpg", stored.bannerUrl);
		stage.browse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Waits until the back key has returned the browser to the series container.
		VideoStage.waitFor("the series list", () -> "V_S".equals(stage.browse.currentContainer.id));
		SeriesBrowseFragment again = (SeriesBrowseFragment) stage.open("Northern Lights");
		// A new fragment, so its details cannot be left over from the first page.
		assertTrue(again != page);
		VideoStage.waitFor("the stored overview", () -> "Lights over a northern town.".equals(String.valueOf(again.descriptionView.getText())));
		assertEquals("Drama, Mystery", text(again, R.id.textViewGenre));
	}

	@Test
	public void seriesWithAnEmptyRuntimeShowsItsOtherDetails() throws Exception {
		stage = new VideoStage(tmp.getRoot());
		String record = new String(Files.readAllBytes(stage.records.resolve("series/71.properties")), "UTF-8");
		// Blanks the runtime value in the service's record; the page must still fill in the other
		// fields.
		stage.write("series/71.properties", record.replace("runtime=45", "runtime="));
		SeriesBrowseFragment page = openSeries();
		VideoStage.waitFor("the overview", () -> "Lights over a northern town.".equals(String.valueOf(page.descriptionView.getText())));
		assertEquals("Drama, Mystery", text(page, R.id.textViewGenre));
	}

	@Test
	public void refetchFromMenuReadsTheServiceAgain() throws Exception {
		stage = new VideoStage(tmp.getRoot());
		SeriesBrowseFragment page = openSeries();
		VideoStage.waitFor("the overview", () -> "Lights over a northern town.".equals(String.valueOf(page.descriptionView.getText())));
		String record = new String(Files.readAllBytes(stage.records.resolve("series/71.properties")), "UTF-8");
		stage.write("series/71.properties", record.replace("Lights over a northern town.", "A new season of lights."));
		// The menu offers the refetch, which bypasses the stored record and stores the new one.
		assertTrue(shadowOf(stage.browse).getOptionsMenu().findItem(500) != null);
		assertTrue(shadowOf(stage.browse).clickMenuItem(500));
		VideoStage.waitFor("the new overview", () -> "A new season of lights.".equals(String.valueOf(page.descriptionView.getText())));
		// The refetch overwrites the stored overview with the service's new text.
		assertEquals("A new season of lights.", App.instance.metadataStore.findSeries(page.response).overview);
	}

	@Test
	public void seriesUnknownToTheServiceShowsAndStoresNothing() throws Exception {
		stage = new VideoStage(tmp.getRoot());
		// With the record deleted, the service has nothing for this series.
		Files.delete(stage.records.resolve("series/71.properties"));
		SeriesBrowseFragment page = openSeries();
		// The page's own fetch runs on a thread of its own; this runs the same fetch to its end.
		new MetadataFetcher(page, false).run();
		// Afterwards the page has no loaded series, an empty description, a hidden poster and no
		// visible imdb item, and the store holds nothing for the series.
		VideoStage.waitFor("the page", () -> page.loadedSeries == null);
		assertEquals("", String.valueOf(page.descriptionView.getText()));
		assertEquals(View.GONE, page.posterView.getVisibility());
		assertFalse(page.imdbItem != null && page.imdbItem.isVisible());
		assertNull(App.instance.metadataStore.findSeries(page.response));
	}
}
