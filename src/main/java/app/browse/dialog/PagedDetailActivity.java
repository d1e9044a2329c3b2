/*
 * Shows the media children of one parent container as swipeable ViewPager pages, starting at an
 * index passed in the intent. setupViewPager reads the index and parentId. If the parent page is
 * already in the data cache it calls loadItems at once; otherwise a LoadDataFragment fetches the
 * page and calls loadItems when the request succeeds. loadItems drops container children, shifts
 * the start index by how many were dropped, and installs the subclass adapter. Back, Escape and up
 * return the current page index plus removedCount, so the caller gets a position in the unfiltered
 * child list; the same unfiltered index is saved across recreation.
 */
package app.browse.dialog;

import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.cache.CdsRequestTask;
import app.cache2.MediaIndex;
import app.content.ApiResponse;
import app.content.BrowseNode;
import app.content.BrowseRequest;
import app.content.Container;
import app.content.ContainerPage;
import app.content.Media;
import app.content.Request;
import app.log.ErrorLogger;
import app.util3.AppUtils;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.ui.BaseCdsActivity;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class PagedDetailActivity<ItemType extends Media> extends BaseCdsActivity {
   /**
    * Stays null until items are loaded and is set back to null when leaving, which turns the key
    * handlers into no-ops and skips setting a result.
    */
   public Integer currentIndex;
   public ArrayList<ItemType> items;
   public int startIndex;
   /**
    * Number of container children dropped from the parent's children; it converts between pager
    * positions and positions in the full child list.
    */
   public int removedCount = 0;
   /**
    * Becomes false after a restore, which makes loadItems post the initial page jump instead of
    * making it at once.
    */
   public boolean freshStart = true;
   public String parentId;
   public ViewPager viewPager;

   /**
    * Fragment placed in the content container while the parent page is fetched. It runs a
    * CdsRequestTask with itself as the listener and calls the activity's loadItems back on
    * success.
    */
   public static class LoadDataFragment extends BaseLoadFragment<CdsRequestTask, PagedDetailActivity> implements CdsRequestTask.ResponseListener {
      public BrowseRequest request;

      @Override
      public final void loadData() {
         this.loader = new CdsRequestTask(this);
         // If the requested id's top-level container is missing from the index, its child entry is
         // taken from the cached root page "0" and requested first, in the same parallel task.
         // This path needs the root page to be cached.
         String topLevelId = ErrorLogger.topLevelId(this.request.id);
         MediaIndex index = App.instance.mediaIndex;
         if (!index.objects.containsKey(topLevelId)) {
            // the top-level container is not cached yet: load it from the root first
            ContainerPage root = (ContainerPage)index.getObject("0");
            BrowseRequest containerRequest = new BrowseRequest((Container)root.findChild(ErrorLogger.topLevelId(this.request.id)));
            AppUtils.executeParallel(this.loader, new Request[]{containerRequest, this.request});
         } else {
            AppUtils.executeParallel(this.loader, new Request[]{this.request});
         }

         // loadState becomes 1 once the task starts; onFinished then sets 3 on success or 2 on
         // error.
         this.loadState = 1;
      }

      @Override
      public final void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         Bundle arguments = this.getArguments();
         // A saved "response" bundle rebuilds the request from that page; otherwise the request is
         // built from the id and parentId extras.
         if (this.getArguments().containsKey("response")) {
            this.request = new BrowseRequest(new ContainerPage(arguments.getBundle("response")));
         } else {
            this.request = new BrowseRequest(arguments.getString("id"), arguments.getString("parentId"), null, 2);
         }

      }

      @Override
      public final void onPendingLoadFinished(Exception error) {
      }

      @Override
      public final void onFinished(Exception error, Request request, CdsRequestTask task) {
         // Clears the task's callback and the loader reference so the finished task no longer
         // points back at this fragment.
         if (this.loader != null) {
            this.loader.callback = null;
            this.loader = null;
         }

         if (error == null) {
            this.loadState = 3;
            // On success, the items are built only while the activity is alive. An error instead
            // leaves the fragment to show its error state through updateViewState.
            if (this.isActivityAlive()) {
               ((PagedDetailActivity)this.activity).loadItems();
            }
         } else {
            this.loadState = 2;
            this.updateViewState();
         }

      }

      @Override
      public final void onProgress(ApiResponse[] responses) {
      }
   }

   /**
    * trackPage keeps currentIndex following swipes. Without it, currentIndex stays at the start
    * index, so the index returned on exit would not follow swipes.
    */
   public final void setupViewPager(Bundle savedInstanceState, int layoutRes, int offscreenPageLimit, boolean trackPage) {
      this.setUpActivity(savedInstanceState, layoutRes);
      this.viewPager = (ViewPager)this.findViewById(R.id.viewPager);
      this.viewPager.setOffscreenPageLimit(offscreenPageLimit);
      if (trackPage) {
         this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrollStateChanged(int state) {
            }

            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public final void onPageSelected(int position) {
               PagedDetailActivity.this.currentIndex = position;
            }
         });
      }

      BaseBundle extras = this.getIntent().getExtras();
      // The intent extras must be non-null. After a restore, the saved lastIndex replaces the
      // intent's index.
      this.startIndex = extras.getInt("index");
      if (savedInstanceState != null) {
         this.startIndex = savedInstanceState.getInt("lastIndex");
         this.freshStart = false;
      }

      this.parentId = extras.getString("parentId");
      // The tag lookup stops a second loader from being added after recreation, when the fragment
      // manager has already restored the first one.
      if (!this.dataCache.objects.containsKey(this.parentId)) {
         FragmentManager fragmentManager = this.getSupportFragmentManager();
         if (fragmentManager.findFragmentByTag("LoadDataFragment") == null) {
            Bundle arguments = this.getIntent().getExtras();
            Fragment fragment = new LoadDataFragment();
            fragment.setArguments(arguments);
            fragmentManager.beginTransaction().replace(R.id.contentFragmentContainer, fragment, "LoadDataFragment").commit();
         }
      } else {
         this.loadItems();
      }

   }

   public void loadItems() {
      // Needs the parent page to be in the data cache by now; it is either already cached or has
      // just been loaded.
      ContainerPage page = (ContainerPage)this.dataCache.getObject(this.parentId);
      ArrayList children = page.children;
      // With no children there is nothing to page through, so the activity closes.
      if (children.isEmpty()) {
         this.finish();
      } else {
         this.currentIndex = 0;
         // Filtering is decided by the first child alone. Example: children [C, C, M, M, M] with
         // index 3 give removedCount 2, start index 1 and three items, so page 1 is child 3.
         if (children.get(0) instanceof Container) {
            // containers are not paged, so drop them and shift the start index
            ArrayList mediaItems = new ArrayList();
            Iterator iterator = children.iterator();

            while(iterator.hasNext()) {
               BrowseNode node = (BrowseNode)iterator.next();
               if (node instanceof Container) {
                  ++this.removedCount;
               } else {
                  mediaItems.add((Media)node);
               }
            }

            this.items = mediaItems;
            this.startIndex -= this.removedCount;
         } else {
            // With no filtering, items is the page's own children list rather than a copy.
            this.items = children;
         }

         // A start index past the end, after filtering, closes the activity instead of opening the
         // pager.
         if (this.startIndex >= this.items.size()) {
            this.finish();
         } else {
            this.currentIndex = this.startIndex;
            this.viewPager.setAdapter(this.createAdapter());
            // After a restore, the jump to the saved page is posted to run on a later message-loop
            // turn instead of immediately.
            if (this.freshStart) {
               this.viewPager.setCurrentItem(this.startIndex);
            } else {
               (new Handler()).post(new Runnable() {
                  @Override
                  public final void run() {
                     PagedDetailActivity.this.viewPager.setCurrentItem(PagedDetailActivity.this.startIndex);
                  }
               });
            }

            // Once the pages exist, the loading container is hidden and its fragment removed.
            // commitAllowingStateLoss lets this happen even when loadItems runs from the async
            // load after state has been saved.
            this.findViewById(R.id.contentFragmentContainer).setVisibility(View.GONE);
            Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.contentFragmentContainer);
            if (fragment != null) {
               this.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }

         }
      }
   }

   public abstract PagerAdapter createAdapter();

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // previous: MEDIA_PREVIOUS, MEDIA_REWIND, R
      if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_R) {
         // ViewPager clamps out-of-range items, so at the first or last page these keys leave the
         // position unchanged. Until the items are loaded, currentIndex is null and they do nothing.
         if (this.currentIndex != null) this.viewPager.setCurrentItem(this.currentIndex - 1);
         return true;
      // next: MEDIA_NEXT, MEDIA_FAST_FORWARD, F
      } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_F) {
         if (this.currentIndex != null) this.viewPager.setCurrentItem(this.currentIndex + 1);
         return true;
      // ESCAPE, BACK
      } else if (keyCode != KeyEvent.KEYCODE_ESCAPE && keyCode != KeyEvent.KEYCODE_BACK) {
         return super.onKeyDown(keyCode, event);
      } else {
         if (this.currentIndex != null) {
            Intent result = new Intent();
            // Returns result code 15 with the position in the full child list; for example, pager
            // position 1 with 2 removed containers returns 3.
            result.putExtra("index", this.currentIndex + this.removedCount);
            this.setResult(15, result);
         }

         // Cleared before finishing so repeated key presses during the finish neither set a result
         // again nor move the pager.
         this.currentIndex = null;
         this.finish();
         return true;
      }
   }

   /**
    * The activity's own task callbacks are empty; loading is handled by LoadDataFragment.
    */
   @Override
   public final void onFinished(Exception error, Request request, CdsRequestTask task) {
   }

   @Override
   public final void onProgress(ApiResponse[] responses) {
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Sets the same result as the back key, but unlike onKeyDown it still passes the item on to
      // super afterwards.
      if (item.getItemId() == android.R.id.home) {
         if (this.currentIndex != null) {
            Intent result = new Intent();
            result.putExtra("index", this.currentIndex + this.removedCount);
            this.setResult(15, result);
         }

         this.currentIndex = null;
         this.finish();
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   public final void onSaveInstanceState(Bundle outState) {
      if (this.currentIndex != null) {
         // Stored unfiltered because loadItems subtracts removedCount again after a restore.
         outState.putInt("lastIndex", this.currentIndex + this.removedCount);
      } else {
         // Before the items are loaded, startIndex still holds the unfiltered index, so it can be
         // saved as it is.
         outState.putInt("lastIndex", this.startIndex);
      }

      super.onSaveInstanceState(outState);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Uses the default pager layout, keeps one page on each side alive off screen, and tracks
      // the selected page.
      this.setupViewPager(savedInstanceState, R.layout.view_pager, 1, true);
   }
}
