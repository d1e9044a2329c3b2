/*
 * Exercises VideoDetailsActivity's pager and its three page kinds against a VideoStage. The tests
 * log in, open folders by title and tap a video. details takes the intent the browse screen
 * started for a result and builds the activity from it. page waits for the fragment tagged with
 * the current video's id. Tests cover moving through a folder and handing the position back,
 * reloading a folder missing from mediaIndex, and episode and movie details from the services and
 * from MetadataStore. They also cover downloading and deleting, and closing database cursors;
 * stage is stopped after each test.
 */
package com.garsavia.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.browse.EpisodeDetailsFragment;
import app.browse.MovieDetailsFragment;
import app.browse.RefreshTask;
import app.browse.SeriesBrowseFragment;
import app.browse.ShadowSaxXml;
import app.browse.VideoStage;
import browse.CdsResultsFragment;
import app.content.Clip;
import app.content.ContainerPage;
import app.content.Quality;

import com.garsavia.App;
import com.garsavia.MediaFixture;
import com.garsavia.R;
import com.garsavia.mediadownloader.DownloadService;
import com.garsavia.metadata.MetadataDownloaderService;
import com.garsavia.ui.BrowseCDSActivity;
import com.garsavia.ui.FullScreenImageActivity;
import com.garsavia.ui.search.SearchCDSActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import metadata.EpisodeRecord;
import metadata.MetadataStore;
import metadata.MovieRecord;

/** The details pager and its video, movie and episode pages, opened from the browse screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class VideoDetailsActivityTest {
	/**
	 * Each test's stage is built over this folder's root, so media and records start fresh.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	VideoStage stage;
	/**
	 * The last details intent started for a result, kept so a test can reopen the same page or
	 * deliver its result.
	 */
	ShadowActivity.IntentForResult opened;

	@After
	public void stop() {
		// A test may fail before assigning stage, hence the null check.
		if (stage != null) stage.stop();
	}

	/** Taps a video on the current browse page and starts the details pager it asks for. */
	private VideoDetailsActivity details(String title) {
		stage.tap(title);
		// The recorded intent is taken off the queue, so each tap is followed by one such call.
		opened = shadowOf(stage.browse).getNextStartedActivityForResult();
		return start(opened.intent);
	}

	private static VideoDetailsActivity start(Intent intent) {
		VideoDetailsActivity activity = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup().get();
		// The pager adapter is set only once the folder's videos are known, and the helpers below
		// read it.
		VideoStage.waitFor("the pager", () -> activity.pagerAdapter != null);
		return activity;
	}

	private static VideoDetailsFragment page(VideoDetailsActivity activity) {
		// The fragment tag is the id of the video at the pager's current item, so the page
		// returned is the one shown.
		String id = activity.pagerAdapter.videos.get(activity.viewPager.getCurrentItem()).id;
		// The pager adds its fragments after layout, hence the wait.
		VideoStage.waitFor("page " + id, () -> activity.getSupportFragmentManager().findFragmentByTag(id) != null);
		return (VideoDetailsFragment) activity.getSupportFragmentManager().findFragmentByTag(id);
	}

	/** Opens Folders, Shows, Northern Lights, Season 1 and the details of the video titled title there. */
	private VideoDetailsActivity fromSeasonFolder(String title) throws Exception {
		stage = new VideoStage(tmp.getRoot());
		stage.login();
		stage.open("Folders");
		stage.open("Shows");
		stage.open("Northern Lights");
		stage.open("Season 1");
		return details(title);
	}

	/** Download from the page's menu, handed to the download service as Android would. */
	private static void download(VideoDetailsActivity activity) {
		// Clearing first ensures the next started service is the one the menu click asks for.
		shadowOf(App.instance).clearStartedServices();
		shadowOf(activity).clickMenuItem(150);
		Intent download = shadowOf(App.instance).getNextStartedService();
		// The service is created and onHandleIntent is called directly on the test thread, so the
		// download has run when this returns.
		Robolectric.buildService(DownloadService.class, download).create().get().onHandleIntent(download);
	}

	private static String text(View root, int id) {
		// String.valueOf turns the CharSequence into a String and a null text into "null".
		return String.valueOf(((TextView) root.findViewById(id)).getText());
	}

	@Test
	public void pagerMovesThroughTheFolderAndBackReturnsThePosition() throws Exception {
		stage = new VideoStage(tmp.getRoot());
		stage.login();
		stage.open("Series");
		stage.open("Northern Lights");
		stage.open("Season 1");
		VideoDetailsActivity activity = details("01 Pilot");
		// Season 1 holds two videos, so the pager has two pages.
		assertEquals(2, activity.pagerAdapter.getCount());
		assertTrue(page(activity) instanceof EpisodeDetailsFragment);
		assertEquals("01 Pilot", text(page(activity).getView(), R.id.textViewTitle));

		// The next key and a swipe back move between the folder's videos.
		activity.onKeyDown(KeyEvent.KEYCODE_F, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F));
		// KEYCODE_F moved the pager from 0 to 1.
		assertEquals(1, activity.viewPager.getCurrentItem());
		assertEquals("02 Dawn", text(page(activity).getView(), R.id.textViewTitle));
		activity.viewPager.setCurrentItem(0, true);
		// currentIndex follows the page as the pager moves; swiping back to 0 sets it to 0.
		assertEquals(Integer.valueOf(0), activity.currentIndex);
		// On the second video again, so the index handed back below is 1.
		activity.viewPager.setCurrentItem(1, true);

		// Back hands the position to the list.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(15, shadowOf(activity).getResultCode());
		// The index extra is the pager position, 1 for "02 Dawn"; -1 is only the default if the
		// extra were missing.
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("index", -1));
		// The result is delivered to the browse screen as Android would before the details page is
		// opened again.
		shadowOf(stage.browse).receiveResult(opened.intent, 15, shadowOf(activity).getResultIntent());

		// A folder no longer cached is loaded first.
		App.instance.mediaIndex.objects.remove(activity.parentId);
		VideoDetailsActivity reloaded = start(opened.intent);
		assertEquals(2, reloaded.pagerAdapter.getCount());
		// Opened again with the first intent, so it starts at the tapped "01 Pilot".
		assertEquals("01 Pilot", text(page(reloaded).getView(), R.id.textViewTitle));
	}

	@Test
	public void folderWithSubfoldersPagesItsVideosAndKeepsThePosition() throws Exception {
		// Adds a Trips subfolder, so Home holds a folder beside its video.
		MediaFixture.mp4(tmp.getRoot().toPath().resolve("media/Home/Trips/Lake.mp4"), 60, 640, 480);
		stage = new VideoStage(tmp.getRoot());
		stage.login();
		stage.open("Folders");
		stage.open("Home");
		stage.tap("Garden Party");
		opened = shadowOf(stage.browse).getNextStartedActivityForResult();
		// This is Garden Party's place in Home's listing, which also holds the Trips folder.
		assertEquals(1, opened.intent.getIntExtra("index", -1));

		// The folder is loaded again, and the next key pressed meanwhile does nothing.
		App.instance.mediaIndex.objects.remove(stage.browse.currentContainer.id);
		// Only create is run so the state before the folder has loaded can be checked.
		ActivityController<VideoDetailsActivity> controller = Robolectric.buildActivity(VideoDetailsActivity.class, opened.intent).create();
		VideoDetailsActivity activity = controller.get();
		// currentIndex is still null while the folder is not loaded.
		assertNull(activity.currentIndex);
		// The key is reported as handled even though there is nothing to move to yet.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
		controller.start().postCreate(null).resume().visible();
		VideoStage.waitFor("the pager", () -> activity.pagerAdapter != null);
		// One page although the index was 1, as only the video is paged.
		assertEquals(1, activity.pagerAdapter.getCount());

		// In the background and back again, back still hands the video's place in the folder.
		controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Still 1, the place in Home's listing, not the pager's 0.
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("index", -1));
	}

	@Test
	public void episodePageOpensItsSeriesFolder() throws Exception {
		stage = new VideoStage(tmp.getRoot());
		stage.login();
		stage.open("Series");
		SeriesBrowseFragment series = (SeriesBrowseFragment) stage.open("Northern Lights");
		// Waiting for the description ensures the series record has been stored before the episode
		// opens.
		VideoStage.waitFor("the stored series", () -> series.descriptionView.getText().length() > 0);
		stage.open("Season 1");
		// The episode's TV service id is kept beside it.
		VideoDetailsActivity activity = details("02 Dawn");
		EpisodeDetailsFragment episode = (EpisodeDetailsFragment) page(activity);

		// Its thumbnail from the TV service, the series backdrop the series page stored, and its
		// show-tracker item.
		VideoStage.waitFor("the episode image", () -> episode.fullSizeView.getVisibility() == View.VISIBLE);
		// The series menu item is visible for this episode.
		assertTrue(episode.seriesMenuItem.isVisible());
		EpisodeRecord info = (EpisodeRecord) episode.video.extraInfo;
		// All three URLs start with stage.base, so they came from the test's own services.
		assertEquals(stage.base + "/banners/episodes/701.jpg", info.thumbnailUrl);
		assertEquals(stage.base + "/banners/fanart/71.jpg", info.backdropUrl);
		assertEquals(stage.base + "/banners/posters/71.jpg", info.coverUrl);
		TextView subHeading = episode.getView().findViewById(R.id.textViewSubHeading);
		// The sub-heading joins the series title and the season.
		assertEquals("Northern Lights - Season 1", String.valueOf(subHeading.getText()));

		// The series list is loaded again when it is not cached, then the series opened.
		App.instance.mediaIndex.objects.remove("V_S");
		subHeading.performClick();
		VideoStage.waitFor("the series folder", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals("BROWSE_ID", browse.getAction());
		// The container id joins the series list "V_S" and the series with "^".
		assertEquals("V_S^SER_1", browse.getStringExtra("containerId"));
		BrowseCDSActivity folder = Robolectric.buildActivity(BrowseCDSActivity.class, browse).setup().get();
		// The browse activity fills its content container asynchronously, so the series fragment
		// is polled for.
		VideoStage.waitFor("the series page", () -> folder.getSupportFragmentManager().findFragmentById(R.id.contentFragmentContainer) instanceof SeriesBrowseFragment);
		assertEquals("Northern Lights", folder.currentContainer.title);
	}

	@Test
	public void episodeFromSearchShowsItsSeriesAndDownloads() throws Exception {
		stage = new VideoStage(tmp.getRoot());
		stage.login();
		// KEYCODE_S on the browse screen starts the search activity.
		stage.browse.onKeyDown(KeyEvent.KEYCODE_S, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
		SearchCDSActivity search = Robolectric.buildActivity(SearchCDSActivity.class, shadowOf(stage.browse).getNextStartedActivity()).setup().get();
		// The query arrives through onNewIntent as an ACTION_SEARCH intent with the QUERY extra.
		search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Dawn"));
		// Polled until searchTask is null, taken as the search having ended.
		VideoStage.waitFor("the results", () -> search.searchTask == null);
		((CdsResultsFragment) search.getSupportFragmentManager().findFragmentById(R.id.contentFragmentContainer)).listView.performItemClick(null, 0, 0);
		// Details open from the intent the result click asked for.
		VideoDetailsActivity activity = start(shadowOf(search).getNextStartedActivity());
		EpisodeDetailsFragment episode = (EpisodeDetailsFragment) page(activity);
		// Opened from search, the episode still shows its series and season.
		assertEquals("Northern Lights - Season 1", text(episode.getView(), R.id.textViewSubHeading));
		download(activity);
		assertTrue(episode.getVideoFile().exists());
		// Matched to its series, the file goes under Videos/EPISODE/series/season number/title.
		assertTrue(episode.getVideoFile().getPath().endsWith("/Videos/EPISODE/Northern Lights/1/02 Dawn.mp4"));
	}

	@Test
	public void episodeFromFoldersDownloadsWithoutSeriesAndDeletes() throws Exception {
		// The series, season and episode appear only in the file's title here.
		VideoDetailsActivity activity = fromSeasonFolder("Northern Lights S01E01 Pilot");
		EpisodeDetailsFragment episode = (EpisodeDetailsFragment) page(activity);
		download(activity);
		java.io.File file = episode.getVideoFile();
		// With no series match, the file sits directly under Videos/EPISODE with its full title.
		assertTrue(file.getPath().endsWith("/Videos/EPISODE/Northern Lights S01E01 Pilot.mp4"));
		assertTrue(file.exists());
		shadowOf(activity).clickMenuItem(160);
		// The delete item removes the downloaded file.
		assertFalse(file.exists());
	}

	@Test
	public void episodeWithoutStoredSeriesGetsArtworkFromTheDownloader() throws Exception {
		VideoDetailsActivity activity = fromSeasonFolder("Northern Lights S01E02 Dawn");
		EpisodeDetailsFragment episode = (EpisodeDetailsFragment) page(activity);
		VideoStage.waitFor("the episode image", () -> episode.fullSizeView.getVisibility() == View.VISIBLE);

		// No series stored yet: the page asks the downloader, whose reply brings the backdrop.
		Intent artwork = shadowOf(activity).getNextStartedService();
		assertEquals("71", artwork.getStringExtra("id"));
		// Run directly on the test thread, as in download, because Robolectric only records
		// started services.
		Robolectric.buildService(MetadataDownloaderService.class, artwork).create().get().onHandleIntent(artwork);
		// The wait ends once the episode record reports its artwork fetched.
		VideoStage.waitFor("the series backdrop", () -> ((EpisodeRecord) episode.video.extraInfo).artworkFetched);
		assertEquals(stage.base + "/banners/fanart/71.jpg", ((EpisodeRecord) episode.video.extraInfo).backdropUrl);
	}

	@Test
	public void moviePageShowsMovieServiceDetailsThenStoredOnes() throws Exception {
		stage = new VideoStage(tmp.getRoot());
		stage.login();
		stage.open("Movies");
		VideoDetailsActivity activity = details("Big Trip");
		MovieDetailsFragment movie = (MovieDetailsFragment) page(activity);
		// The rating bar becomes visible once the movie's details have arrived.
		VideoStage.waitFor("the rating", () -> movie.ratingBar.getVisibility() == View.VISIBLE);
		// Compared with a tolerance since the rating is a float.
		assertEquals(7.5f, movie.ratingBar.getRating(), 0.01f);
		assertEquals("Far is near.", String.valueOf(movie.taglineView.getText()));
		assertEquals("Cy Moss, Di Fox", String.valueOf(movie.actorsView.getText()));
		assertEquals("Ed Hale", String.valueOf(movie.directorsView.getText()));
		assertEquals("https://www.youtube.com/watch?v=abc123", movie.trailerUrl);
		assertEquals("tt0550", movie.imdbId);

		// The poster, once loaded, opens full screen.
		VideoStage.waitFor("the poster", () -> movie.fullSizeView.getVisibility() == View.VISIBLE);
		movie.fullSizeView.performClick();
		Intent full = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullScreenImageActivity.class.getName(), full.getComponent().getClassName());
		// The full-size image is the w500 poster path on stage.base.
		assertEquals(stage.base + "/t/p/w500/p550.jpg", full.getStringExtra("url"));
		FullScreenImageActivity image = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
		assertFalse(image.isFinishing());
		VideoStage.waitFor("the full-screen image", () -> image.imageView.getDrawable() != null);

		// Refresh from the menu asks the service again.
		String record = new String(java.nio.file.Files.readAllBytes(stage.records.resolve("movies/550.properties")), "UTF-8");
		// A new tagline in the record lets a refreshed result be told apart from the first one.
		stage.write("movies/550.properties", record.replace("Far is near.", "Near is far."));
		// onOptionsItemSelected returns true when it handles this item.
		assertTrue(movie.onOptionsItemSelected(new RoboMenuItem(500)));
		VideoStage.waitFor("the new tagline", () -> "Near is far.".equals(String.valueOf(movie.taglineView.getText())));

		// Stored: with the service gone the same page shows the same details.
		stage.metadata.stop();
		// Opened again with the original intent, so the same movie page comes up.
		VideoDetailsActivity again = start(opened.intent);
		MovieDetailsFragment stored = (MovieDetailsFragment) page(again);
		VideoStage.waitFor("the stored rating", () -> stored.ratingBar.getVisibility() == View.VISIBLE);
		// The changed tagline is shown, so the refresh also updated the store.
		assertEquals("Near is far.", String.valueOf(stored.taglineView.getText()));
		// The stored record keeps the service's movie id, "550".
		assertEquals("550", ((MovieRecord) stored.video.extraInfo).tmdbId);
	}

	@Test
	public void movieOfNoKnownYearFindsItsDetails() throws Exception {
		stage = new VideoStage(tmp.getRoot());
		stage.login();
		stage.open("Movies");
		// A server may give a video no date.
		for (Object node : stage.browse.currentContainer.children) {
			((Clip) node).releaseDate = "";
		}
		// Every child now has an empty release date before the movie is tapped.
		MovieDetailsFragment movie = (MovieDetailsFragment) page(details("Big Trip"));
		assertEquals("Big Trip", text(movie.getView(), R.id.textViewTitle));
		// The tagline still arrives, so the lookup works without a year.
		VideoStage.waitFor("the tagline", () -> "Far is near.".equals(String.valueOf(movie.taglineView.getText())));
	}

	@Test
	public void storeLookupsCloseTheirCursors() throws Exception {
		stage = new VideoStage(tmp.getRoot());
		// Copy-on-write because cursors are added by background lookups while the test thread
		// reads the list.
		List<Cursor> cursors = new CopyOnWriteArrayList<>();
		MetadataStore store = App.instance.metadataStore;
		store.open();
		// Reopens the database at the same path with a cursor factory that records each cursor it
		// makes; store.open must run first so there is a path to reuse.
		store.database = SQLiteDatabase.openDatabase(store.database.getPath(), (db, driver, table, query) -> {
			Cursor cursor = new SQLiteCursor(driver, table, query);
			cursors.add(cursor);
			return cursor;
		}, SQLiteDatabase.OPEN_READWRITE);
		stage.login();
		stage.open("Movies");
		MovieDetailsFragment movie = (MovieDetailsFragment) page(details("Big Trip"));
		VideoStage.waitFor("the tagline", () -> movie.taglineView.getText().length() > 0);
		stage.browse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back from Movies returns to the video page, whose id is "V".
		VideoStage.waitFor("the video page", () -> "V".equals(stage.browse.currentContainer.id));
		stage.open("Series");
		SeriesBrowseFragment series = (SeriesBrowseFragment) stage.open("Northern Lights");
		VideoStage.waitFor("the stored series", () -> series.descriptionView.getText().length() > 0);
		stage.open("Season 1");
		EpisodeDetailsFragment episode = (EpisodeDetailsFragment) page(details("02 Dawn"));
		VideoStage.waitFor("the series backdrop", () -> episode.video.extraInfo != null && ((EpisodeRecord) episode.video.extraInfo).artworkFetched);
		// Movie, series, episode and its series artwork were each looked up in metadata.db.
		assertTrue(cursors.size() >= 4);
		// Lookups may close their cursors after the views show results, so the check is polled.
		VideoStage.waitFor("closed cursors", () -> cursors.stream().allMatch(Cursor::isClosed));
	}

	@Test
	public void movieUnknownToTheServiceShowsAndStoresNothing() throws Exception {
		stage = new VideoStage(tmp.getRoot());
		// With the record removed, the service has nothing for this movie.
		java.nio.file.Files.delete(stage.records.resolve("movies/550.properties"));
		stage.login();
		stage.open("Movies");
		MovieDetailsFragment movie = (MovieDetailsFragment) page(details("Big Trip"));
		// The page's own look-up runs on a thread of its own; this runs the same one to its end.
		new RefreshTask(movie, false).run();
		VideoStage.waitFor("the page", () -> true);
		// No details were attached to the video.
		assertEquals(null, movie.video.extraInfo);
		assertEquals(View.GONE, movie.ratingBar.getVisibility());
		// fillVideoMetadata returns false, so nothing was stored for it.
		assertFalse(App.instance.metadataStore.fillVideoMetadata(movie.video));
	}

	@Test
	public void videoPageShowsTheVideoOwnDetails() throws Exception {
		stage = new VideoStage(tmp.getRoot());
		stage.login();
		stage.open("Folders");
		stage.open("Home");
		// A plain video (so given beside it); its length and size from the file, and the genre and
		// description a server may give too.
		Clip clip = (Clip) stage.browse.currentContainer.children.get(0);
		// Genre and description are set on the clip before the tap, as a server could send them.
		clip.genres.add("Drama");
		clip.description = "A <b>long</b> trip.";
		VideoDetailsActivity activity = details("Garden Party");
		VideoDetailsFragment video = page(activity);
		// An exact class check: a plain video gets the base fragment, not a movie or episode page.
		assertEquals(VideoDetailsFragment.class, video.getClass());
		View view = video.getView();
		assertEquals("Garden Party", text(view, R.id.textViewTitle));
		assertEquals("1920x1080 (HD)", text(view, R.id.textViewResolution));
		// The length is written as hours and minutes.
		assertEquals("1 hour 30", text(view, R.id.textViewDuration));
		assertEquals("Drama", text(view, R.id.textViewGenre));
		// The HTML tags in the description are dropped from the shown text.
		assertEquals("A long trip.", text(view, R.id.textViewDescription));
		// The date is shown as the clip gives it.
		assertEquals(clip.releaseDate, text(view, R.id.textViewDate));
	}

	@Test
	public void videoOfUnreadableSizeShowsAnUnknownResolution() throws Exception {
		// The stand-in reads no size from this file and leaves the resolution out.
		java.nio.file.Path tape = tmp.getRoot().toPath().resolve("media/Home/Old Tape.mkv");
		java.nio.file.Files.createDirectories(tape.getParent());
		// One hundred zero bytes: a file whose size cannot be read.
		java.nio.file.Files.write(tape, new byte[100]);
		stage = new VideoStage(tmp.getRoot());
		stage.login();
		stage.open("Folders");
		stage.open("Home");
		View view = page(details("Old Tape")).getView();
		// The resolution falls back to the app's "unknown" string.
		assertEquals(App.instance.getString(R.string.unknown), text(view, R.id.textViewResolution));
	}
}
