package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import app.browse.dialog.MixedContentListFragment;

import com.garsavia.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The browse screen picks the video page by the container's media type. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class VideoPagesTest {
	/**
	 * Holds the media and metadata records the stage writes; JUnit removes it after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	VideoStage stage;

	@After
	public void stop() {
		if (stage != null) stage.stop();
	}

	/**
	 * Sends a Back key press to the browse activity and runs the looper until the current
	 * container's id matches, e.g. "V_S^SER_1" after leaving a season.
	 */
	private void back(String id) {
		stage.browse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		VideoStage.waitFor("page " + id, () -> id.equals(stage.browse.currentContainer.id));
	}

	@Test
	public void videoPagesFollowTheMediaType() throws Exception {
		stage = new VideoStage(tmp.getRoot());
		stage.login();

		// Movies: a poster grid.
		MixedContentListFragment movies = (MixedContentListFragment) stage.open("Movies");
		assertSame(VideoGridFragment.class, movies.getClass());
		assertTrue(movies.listView instanceof GridView);
		assertTrue(movies.adapter instanceof PosterAdapter);
		// The stage's media holds a single movie, Big Trip, so the grid has one cell.
		assertEquals(1, movies.listView.getCount());
		back("V");

		// Series list: a poster grid too; a series: the series page; a season: a folder list.
		assertSame(VideoGridFragment.class, stage.open("Series").getClass());
		assertSame(SeriesBrowseFragment.class, stage.open("Northern Lights").getClass());
		MixedContentListFragment season = (MixedContentListFragment) stage.open("Season 1");
		assertSame(VideoBrowseFragment.class, season.getClass());
		assertTrue(season.adapter instanceof VideoListAdapter);
		assertEquals(2, season.listView.getCount());
		// Back leaves one level at a time: season to series, series to the series list, then to
		// the video root "V".
		back("V_S^SER_1");
		back("V_S");
		back("V");

		// Folders: a folder list.
		MixedContentListFragment folders = (MixedContentListFragment) stage.open("Folders");
		assertSame(VideoBrowseFragment.class, folders.getClass());
		assertTrue(folders.listView instanceof ListView);

		back("V");

		// Ratings: the ratings given beside the videos, with an icon by each rating's title; a
		// rating lists its videos.
		VideoListFragment list = (VideoListFragment) stage.open("Ratings");
		assertTrue(list.adapter instanceof RatingAdapter);
		// Row 0 is the PG-13 rating written for Big Trip, and its icon must be the PG-13 drawable;
		// row 1 falls back to the unknown-rating icon.
		assertEquals(R.drawable.icon_video_rating_pg_13, icon(list, 0));
		assertEquals(R.drawable.icon_video_rating_unknown, icon(list, 1));
		// Opening the PG-13 rating lists the movie that carries that rating in its properties
		// file.
		assertEquals("Big Trip", ((MixedContentListFragment) stage.open("PG-13")).response.children.get(0).title);
	}

	/**
	 * Builds the row's view afresh (no recycled view), takes the thumbnail's drawable and asks its
	 * Robolectric shadow for the resource id it was created from.
	 */
	private static int icon(VideoListFragment list, int row) {
		View view = list.adapter.getView(row, null, list.listView);
		return shadowOf(((ImageView) view.findViewById(R.id.imageViewThumbnail)).getDrawable()).getCreatedFromResId();
	}
}
