/*
 * Robolectric tests of the image page of the browse screen, run against a media server that
 * ImageFolder starts over a temporary folder. Each test calls holiday() to open the browse screen
 * on the holiday folder, which lists the Trips folder and then three images. The tests drive the
 * page as a user would, through menu items, taps, long presses and the back key. They poll with
 * waitFor wherever a result settles only after loading. The fixture is kept in a field so the
 * @After method can stop its server.
 */
package browse;

import static com.garsavia.ui.image.ImageFolder.BEACH;
import static com.garsavia.ui.image.ImageFolder.HILLS;
import static com.garsavia.ui.image.ImageFolder.colour;
import static com.garsavia.ui.image.ImageFolder.menuItem;
import static com.garsavia.ui.image.ImageFolder.near;
import static com.garsavia.ui.image.ImageFolder.page;
import static com.garsavia.ui.image.ImageFolder.select;
import static com.garsavia.ui.image.ImageFolder.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavia.MediaFixture;
import com.garsavia.R;
import com.garsavia.ui.BrowseCDSActivity;
import com.garsavia.ui.image.ImageFolder;
import com.garsavia.ui.image.ImageViewerActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.content.BrowseNode;

/**
 * Native graphics mode gives the thumbnails real pixels, so colour() can compare them with the
 * colours the images were drawn in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseImageFragmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MediaFixture fixture;

	@After
	public void stop() {
		// fixture stays null if ImageFolder.start throws, so this check keeps stop() from adding a
		// second failure to that error.
		if (fixture != null) {
			fixture.stop();
		}
	}

	/**
	 * Call this once, at the start of each test: it replaces fixture, and only the last server
	 * stored there is stopped.
	 */
	private BrowseCDSActivity holiday() throws Exception {
		fixture = ImageFolder.start(tmp.getRoot().toPath());
		return ImageFolder.browseHoliday();
	}

	private static ImageView thumbnail(AbsListView list, int position) {
		// getChildAt counts only the rows on screen, so the adapter position is shifted by the
		// first visible one; position 2, with row 1 first on screen, reads child 1.
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.imageViewThumbnail);
	}

	@Test
	public void imageFolderShowsThumbnailsInGridAndList() throws Exception {
		BrowseCDSActivity activity = holiday();
		assertTrue(page(activity) instanceof BrowseImageFragment);
		AbsListView grid = page(activity).listView;
		assertTrue(grid instanceof GridView);
		assertEquals(4, grid.getCount());
		// Position 0 is the Trips folder, so image thumbnails start at position 1; they load after
		// the page appears, hence the polling.
		waitFor(() -> near(BEACH, colour(thumbnail(grid, 1).getDrawable())) && near(HILLS, colour(thumbnail(grid, 2).getDrawable())));

		select(activity, menuItem(activity, R.id.menu_item_view_mode_details));
		// Switching the view mode replaces the page, so page() can briefly be null or still hold
		// the grid; the wait holds out for a ListView with all four rows laid out.
		waitFor(() -> page(activity) != null && page(activity).listView instanceof ListView && page(activity).listView.getChildCount() == 4);
		AbsListView list = page(activity).listView;
		assertEquals("beach", ((TextView) list.getChildAt(1).findViewById(R.id.textViewTitle)).getText().toString());
		waitFor(() -> near(BEACH, colour(thumbnail(list, 1).getDrawable())) && near(HILLS, colour(thumbnail(list, 2).getDrawable())));
	}

	private static List<String> titles(BrowseCDSActivity activity) {
		List<String> titles = new ArrayList<>();
		for (BrowseNode node : page(activity).adapter.items) {
			titles.add(node.title);
		}
		return titles;
	}

	@Test
	public void sortsByDateAndByTitleFromTheMenuOnlyOnPagesOfImages() throws Exception {
		BrowseCDSActivity activity = holiday();
		assertTrue(menuItem(activity, R.id.menu_item_sort_by).isVisible());
		select(activity, menuItem(activity, R.id.menu_item_sort_by_date));
		// The folder stays first; zoo.jpg is years older than the others.
		assertEquals(Arrays.asList("Trips", "zoo", "beach", "hills"), titles(activity));
		select(activity, menuItem(activity, R.id.menu_item_sort_by_title));
		assertEquals(Arrays.asList("Trips", "beach", "hills", "zoo"), titles(activity));

		// Back on "Pictures", a page of folders only, offers no sorting.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key loads Pictures; the menu is checked only once the page shows that
		// container's response, since until then it could still reflect the image page.
		waitFor(() -> "Pictures".equals(activity.currentContainer.title) && page(activity) != null
				&& page(activity).response == activity.currentContainer);
		assertFalse(menuItem(activity, R.id.menu_item_sort_by).isVisible());
	}

	@Test
	public void longPressOnAnImageGivesViewAndDetails() throws Exception {
		BrowseCDSActivity activity = holiday();
		AbsListView grid = page(activity).listView;
		// Row 0 is the folder. idle() runs pending work, so any dialog the long press opens is
		// showing before the check.
		grid.getChildAt(0).performLongClick();
		ImageFolder.idle();
		assertNull("a folder has no menu", ShadowDialog.getLatestDialog());

		grid.getChildAt(3).performLongClick();
		ImageFolder.idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		// An image's menu has exactly two items: view at 0 and details at 1.
		assertEquals(2, items.getCount());
		assertEquals(activity.getString(R.string.image_menu_view), items.getItem(0).toString());
		shadowOf(menu).clickOnItem(1);
		ImageFolder.idle();
		Dialog details = ShadowDialog.getLatestDialog();
		assertTrue(details.isShowing());
		// Clicking details opens a second dialog, which becomes the latest one; its date field
		// shows the image's date as year-month-day.
		assertEquals("2001-05-04", ((TextView) details.findViewById(R.id.textViewDate)).getText().toString());

		grid.getChildAt(3).performLongClick();
		ImageFolder.idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ImageFolder.idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), view.getComponent().getClassName());
		// The index extra is the grid position, which counts the folder row, so the image at row 3
		// passes 3.
		assertEquals(3, view.getIntExtra("index", -1));
	}

	@Test
	public void tapOnAFolderOpensItAndOnAnImageViewsIt() throws Exception {
		BrowseCDSActivity activity = holiday();
		String holidayId = activity.currentContainer.id;
		ImageFolder.tap(activity, 0);
		// Trips counts as open once the screen's container and the page's response are the same
		// object and its list has one entry; opening a folder starts no activity.
		waitFor(() -> "Trips".equals(activity.currentContainer.title) && activity.currentContainer.status == 2
				&& page(activity).response == activity.currentContainer && page(activity).listView.getCount() == 1);
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> holidayId.equals(activity.currentContainer.id) && page(activity).response == activity.currentContainer
				&& page(activity).listView.getChildCount() == 4);
		// Tapping the image at position 2 starts the viewer with that position as index and the
		// holiday folder's id as parentId.
		ImageFolder.tap(activity, 2);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(2, view.getIntExtra("index", -1));
		assertEquals(holidayId, view.getStringExtra("parentId"));
	}
}
