package app.browse;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;

import app.browse.dialog.MixedContentListFragment;
import app.content.BrowseNode;

import com.garsavia.MediaFixture;
import com.garsavia.R;
import com.garsavia.StartApp;
import com.garsavia.ui.BrowseCDSActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import metadataservice.MetadataService;

/**
 * The video tests' stage: the TV/movie metadata stand-in on a folder of records, the stand-in media
 * server logged in, and the browse screen as a user reaches it.
 */
public final class VideoStage {
	public final Path records;
	public final MetadataService metadata;
	public final MediaFixture media;
	/** The metadata stand-in's address, as the settings hold it. */
	public final String base;
	public BrowseCDSActivity browse;

	public VideoStage(File root) throws Exception {
		// What the user keeps beside the videos: ratings, the episode's TV service id, a plain video.
		Path folder = root.toPath().resolve("media");
		put(folder.resolve("Movies/Big Trip (2010).properties"), "rating=PG-13\n");
		put(folder.resolve("Shows/Northern Lights/Season 1/Northern Lights S01E02 Dawn.properties"), "TVDB=701\nrating=TV-14\n");
		MediaFixture.mp4(folder.resolve("Home/Garden Party.mp4"), 5400, 1920, 1080);
		put(folder.resolve("Home/Garden Party.properties"), "contentType=UNKNOWN\n");
		media = new MediaFixture(folder, 0);
		records = root.toPath().resolve("records");
		write("series/71.properties", "name=Northern Lights\noverview=Lights over a northern town.\n"
				+ "firstAired=2011-01-02\nimdbId=tt0071\nactors=|Ann Lee|Bo Ray|\ngenre=|Drama|Mystery|\n"
				+ "status=Ended\nruntime=45\nbanner=graphical/71.jpg\nfanart=fanart/71.jpg\nposter=posters/71.jpg\nimdbRating=8.1\n");
		write("episodes/701.properties", "seriesId=71\nfilename=episodes/701.jpg\n");
		write("movies/550.properties", "title=Big Trip\nreleaseDate=2010-05-01\nimdbId=tt0550\n"
				+ "tagline=Far is near.\nposter=/p550.jpg\nbackdrop=/b550.jpg\nactors=Cy Moss, Di Fox\n"
				+ "directors=Ed Hale\ntrailer=abc123\nimdbRating=7.5\n");
		Path picture = media.folder.resolve("Pictures/Holiday/beach.jpg");
		for (String image : new String[]{"banners/graphical/71.jpg", "banners/fanart/71.jpg", "banners/posters/71.jpg",
				"banners/episodes/701.jpg", "images/p550.jpg", "images/b550.jpg"}) {
			Path file = records.resolve(image);
			Files.createDirectories(file.getParent());
			Files.copy(picture, file);
		}
		metadata = new MetadataService(records, 0);
		metadata.start();
		base = metadata.getBaseUrl();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("tvdbBaseUrl", base).putString("movieDbBaseUrl", base)
				.putString("movieImageBaseUrl", base).putString("ratingBaseUrl", base).commit();
	}

	public void write(String name, String text) throws IOException {
		put(records.resolve(name), text);
	}

	private static void put(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Logs in to the media stand-in and opens the browse screen on its video page. */
	public BrowseCDSActivity login() {
		StartApp.startWorkManager();
		assertNull(media.login(media.addServer()));
		browse = Robolectric.buildActivity(BrowseCDSActivity.class).setup().get();
		waitFor("the video page", () -> browse.currentContainer != null && "V".equals(browse.currentContainer.id)
				&& !browse.currentContainer.children.isEmpty());
		return browse;
	}

	/** The content fragment on the browse screen. */
	public Fragment content() {
		return browse.getSupportFragmentManager().findFragmentById(R.id.contentFragmentContainer);
	}

	/** Taps the row of the current page whose title is given, as a user does. */
	public void tap(String title) {
		waitFor("a list showing " + title, () -> content() instanceof MixedContentListFragment
				&& ((MixedContentListFragment) content()).listView != null
				&& ((MixedContentListFragment) content()).listView.getAdapter() != null);
		MixedContentListFragment fragment = (MixedContentListFragment) content();
		AbsListView list = fragment.listView;
		for (int i = 0; i < fragment.response.children.size(); i++) {
			BrowseNode node = fragment.response.children.get(i);
			if (node.title.equals(title)) {
				list.performItemClick(null, i + fragment.offset, 0);
				return;
			}
		}
		fail("no row " + title + " in " + fragment.response.id);
	}

	/** Taps a row and waits until the browse screen shows that page, loaded. */
	public Fragment open(String title) {
		tap(title);
		waitFor("page " + title, () -> browse.currentContainer != null && title.equals(browse.currentContainer.title)
				&& browse.currentContainer.status == 2 && content() != null
				&& ((MixedContentListFragment) content()).response == browse.currentContainer);
		return content();
	}

	public void stop() {
		metadata.stop();
		media.stop();
	}

	/**
	 * Runs the main looper until the condition holds, for at most 10 seconds; its clock moves on
	 * with the wait, so delayed posts (as the image loader's batches) run too.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
