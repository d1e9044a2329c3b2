/*
 * Lets the user browse a tree of containers, keeping a NavigationStack of id/title entries and the
 * page being shown in currentContainer. Pages come from dataCache when present; otherwise a
 * placeholder page is shown and a BrowseRequest runs in a task from retainedState, whose
 * onProgress and onFinished callbacks replace currentContainer and refresh the title and content
 * fragment. Drawer selections, the back key, menu items and intents move through the tree by
 * pushing, popping or clearing the stack and re-reading the root page "0" from the cache. On
 * recreation the stack, parentTitle and the top page's bundle are restored in onCreate from what
 * onSaveInstanceState wrote.
 */
package com.garsavia.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.ui.audio.AudioPlayerActivity;
import com.garsavia.ui.search.SearchCDSActivity;

import app.browse.dialog.BaseContentFragment;
import app.browse.dialog.Dialogs;
import app.browse.dialog.AccessGroupFormatter;
import app.cache.CdsRequestTask;
import app.content.ApiResponse;
import app.content.BrowseNode;
import app.content.BrowseRequest;
import app.content.Clip;
import app.content.Container;
import app.content.ContainerPage;
import app.content.Quality;
import app.content.Request;
import app.log.ErrorLogger;
import app.video.VideoLauncher;
import app.util3.AnalyticsHelper;
import app.util3.AppUtils;
import app.browse.VideoBrowseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class BrowseCDSActivity extends BaseCdsActivity implements DrawerFragment.MenuHost {
    /**
     * The top entry is the container on screen; an empty stack stands for the root, which
     * getCurrentKey reports as "0". Entries hold only an id and a title, which is enough to
     * rebuild a placeholder Container when going back.
     */
    public NavigationStack navigationStack = new NavigationStack();
    /**
     * May be a placeholder page built from a Container before its load returns; onProgress and
     * onFinished replace it with the page the request produced.
     */
    public ContainerPage currentContainer;
    /**
     * Used as the parent title while the stack has fewer than two entries. It is filled from the
     * "context" value of a BROWSE_ID intent's bundle or from the saved key "searchParentsTitle".
     */
    public String parentTitle;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    /**
     * Bundle of the top page read from saved state. It rebuilds currentContainer when the cache
     * lacks that page, and it is saved again as is if currentContainer is still null at the next
     * save.
     */
    public Bundle savedResponse;

    /**
     * Opens a child container and displays its contents.
     * @param container the child container
     */
    public final void openContainer(final Container container) {
        // Any load still running is cancelled before the stack changes, so only the request
        // started below reports back for the new page.
        cancelLoading();
        // Pushing before the lookup lets getParentTitle, used by displayContainer, return the
        // container just left. For example, a stack [V, V1] becomes [V, V1, V12], and the parent
        // title is V1's title.
        navigationStack.push(new NavigationEntry(container));
        ContainerPage cached = dataCache.findFolder(container);
        // On a cache miss, a page wrapping the container is displayed at once with progress shown,
        // and its children arrive later through onProgress and onFinished. On a hit, the cached
        // page is shown with no request.
        if (cached == null) {
            currentContainer = new ContainerPage(container);
            setProgressVisible(true);
            AppUtils.executeParallel(retainedState.createTask(this), new BrowseRequest(container));
            displayContainer();
        }
        else {
            currentContainer = cached;
            displayContainer();
        }
    }


    /**
     * Opens a child of the current container and displays its contents.
     * @param id the id of the child container
     */
    public final void openChildById(final String id) {
        // Linear scan of the current page's children. If no child has the id, nothing is opened
        // and the stack is left as it was. A matching child must be a Container, or the cast
        // throws.
        for (BrowseNode child : currentContainer.children) {
            if (child.id.equals(id)) {
                openContainer((Container) child);
                break;
            }
        }
    }

    /**
     * Handles one of our action intents.
     * @param intent the intent
     */
    public final void handleIntent(final Intent intent) {
        // Switches to the top-level "A" branch only when the current id does not already start
        // with "A". For example, "V12" causes a reset to the root and opens "A", while "A3" stays
        // where it is. The preference is written even when no navigation happens, including when
        // currentContainer is null.
        if ("BROWSE_AUDIO".equals(intent.getAction())) {
            if (currentContainer != null && currentContainer.id != null && !currentContainer.id.startsWith("A")) {
                cancelLoading();
                navigationStack.clear();
                // Requires the root page "0" to be in dataCache, because openChildById iterates
                // its children.
                currentContainer = (ContainerPage) dataCache.getObject("0");
                openChildById("A");
            }

            // Remember the last opened top-level container.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("browseLastId", "A").apply();
        }
        else if ("BROWSE_ID".equals(intent.getAction())) {
            // BROWSE_ID is only logged here; onCreate acts on it on a fresh start.
            Log.d("BrowseCDSActivity", "[handleIntent] Ignoring intent to browse : " + intent.getStringExtra("containerId"));
        }
    }

    /**
     * Displays the correct content fragment for our container.
     */
    public final void showContentFragment() {
        // Runs from load callbacks as well, so it stops once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A page that loads before displayContainer's replace has run must reach the new fragment,
        // not the one being replaced.
        fragmentManager.executePendingTransactions();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.contentFragmentContainer);
        // A new fragment is created when there is none, when it is not a BaseContentFragment, or
        // when its containerType differs from the page's media type. Otherwise the existing
        // fragment receives the new page in place, so partial results from onProgress update the
        // same list.
        if (currentFragment == null ||
            !(currentFragment instanceof BaseContentFragment) ||
            ((BaseContentFragment)currentFragment).containerType != currentContainer.getMediaType()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.contentFragmentContainer, BaseContentFragment.createContentFragment(currentContainer, getParentTitle()));
            // A load callback can reach this after state has been saved.
            fragmentTransaction.commitAllowingStateLoss();
        }
        else {
            BaseContentFragment fragment = (BaseContentFragment) currentFragment;
            fragment.response = currentContainer;
            // showContent needs an attached fragment and a page.
            if (fragment.getActivity() != null && fragment.response != null) {
                fragment.showContent();
            }
        }
        // The drawer is updated for every page here, whereas displayContainer updates it only for
        // one-character ids.
        DrawerFragment drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentByTag("DRAWER_FRAGMENT");
        if (drawerFragment != null) {
            drawerFragment.updateMenu(currentContainer.id);
        }
    }

    /**
     * Refresh our current container.
     */
    public final void refreshContainer() {
        // Reloads the current page whether or not it is cached. The status is set to 1, the same
        // value onCreate sets before it starts a load, and the fragment is then asked to redraw
        // its status views.
        cancelLoading();
        currentContainer.status = 1;
        setProgressVisible(true);
        AppUtils.executeParallel(retainedState.createTask(this), new BrowseRequest(currentContainer));

        // Notify the content fragment.
        BaseContentFragment fragment = (BaseContentFragment) getSupportFragmentManager().findFragmentById(R.id.contentFragmentContainer);
        if (fragment != null) {
            fragment.updateStatusViews();
        }
    }

    /**
     * Sets the app title and subtitle to reflect the container type and number of children.
     */
    public final void updateTitle() {
        String subtitle = null;
        String title;
        // With no page, the title falls back to the stack top's title, or to the app name on an
        // empty stack, and the subtitle is cleared.
        if (currentContainer == null) {
            if (navigationStack.isEmpty()) {
                getSupportActionBar().setTitle(R.string.app_name);
            }
            else {
                getSupportActionBar().setTitle(navigationStack.peek().title);
            }
            getSupportActionBar().setSubtitle(null);
        }
        else {
            title = currentContainer.title;
            // The subtitle is count text built from the child count, the media type, the parent id
            // and getParentTitle.
            subtitle = AccessGroupFormatter.getCountText(getApplicationContext(), currentContainer.getMediaType(), currentContainer.parentId, currentContainer.children.size(), getParentTitle(), true);
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /**
     * Load the contents of the container.
     */
    public final void displayContainer() {

        if (isFinishing()) {
            return;
        }

        // Unlike showContentFragment, this always replaces the content fragment, even when one of
        // the same type is showing.
        ErrorLogger.logEvent("Container", currentContainer.id);

        // Only containers with short ids are reported as screen views.
        if (currentContainer.id.length() <= 4) {
            String screenName = currentContainer.id;
            AnalyticsHelper.tracker.setScreenName(screenName);
            HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();
            HashMap<Integer, String> dimensions = AnalyticsHelper.customDimensions;
            // The shared dimensions map is read and cleared under its own lock, so each pending
            // dimension is attached to exactly one screen-view hit.
            synchronized (dimensions) {
                if (!dimensions.isEmpty()) {
                    for (Map.Entry<Integer, String> entry : dimensions.entrySet()) {
                        builder.setCustomDimension(entry.getKey().intValue(), entry.getValue());
                    }
                    AnalyticsHelper.customDimensions.clear();
                }
            }
            AnalyticsHelper.tracker.send(builder.build());
            // The screen name is cleared after sending so it does not stay set on the tracker for
            // later hits.
            AnalyticsHelper.tracker.setScreenName(null);
        }

        // Load the fragment with this container.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentFragmentContainer, BaseContentFragment.createContentFragment(currentContainer, getParentTitle()));
        // State-loss commits let this run from load callbacks and back-key handling after state
        // has been saved.
        fragmentTransaction.commitAllowingStateLoss();

        // Set the title and subtitle.
        updateTitle();

        // Update the menu.
        supportInvalidateOptionsMenu();

        // If this was a top-level container then we need to send it back to the drawer fragment.
        if (currentContainer.id.length() == 1) {
            DrawerFragment drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentByTag("DRAWER_FRAGMENT");
            if (drawerFragment != null) {
                drawerFragment.updateMenu(currentContainer.id);
            }
        }
    }

    @Override
    public final void onFinished(final Exception e, final Request request, final CdsRequestTask task) {
        // We've finished loading, remove the cancel listener.
        if (retainedState.loadTask != null) {
            retainedState.loadTask.callback = null;
            retainedState.loadTask = null;
        }

        if (e == null) {
            // On success the page is read again from dataCache by the request's id, and its status
            // becomes 2. On failure the status becomes 4.
            currentContainer = (ContainerPage) dataCache.getObject(request.getId());
            currentContainer.status = 2;
            setProgressVisible(false);
            updateTitle();
            showContentFragment();
        }
        else {
            // A failure before any page exists still needs an object to carry the failure status
            // for the fragment's status views.
            if (currentContainer == null) {
                currentContainer = new ContainerPage();
            }
            currentContainer.status = 4;
            setProgressVisible(false);
            handleUserVisibleException(e);

            // Notify the content fragment even though loading failed.
            BaseContentFragment fragment = (BaseContentFragment) getSupportFragmentManager().findFragmentById(R.id.contentFragmentContainer);
            if (fragment != null) {
                fragment.updateStatusViews();
            }
        }
    }

    @Override
    public final void onProgress(ApiResponse[] progress) {
        // The first element of each progress batch is taken as the page being loaded, so partial
        // results are shown while the load is still running.
        currentContainer = (ContainerPage) progress[0];
        updateTitle();
        showContentFragment();
    }

    @Override
    public final void onMenuItemSelected(DrawerFragment.MenuItem2 menuItem) {

        // Level 1 switches top-level branch, level 2 opens a second-level container, and level 3
        // leaves through startActivityClearTask and returns before the task-root check.
        drawerLayout.closeDrawers();
        cancelLoading();

        switch (menuItem.level) {
            case 1:
                // Selecting the branch already shown does nothing. Otherwise the stack is reset to
                // the root and the chosen child is opened, which requires root "0" in the cache.
                if (!currentContainer.id.equals(menuItem.key)) {
                    cancelLoading();
                    navigationStack.clear();
                    currentContainer = (ContainerPage) dataCache.getObject("0");
                    openChildById(menuItem.key);
                    // Remember the last opened top-level container.
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("browseLastId", menuItem.key).apply();
                }
                break;
            case 2:
                // If the stack top is already the chosen item, nothing happens. If the top is not
                // its parent, the stack is rebuilt to hold only the parent, taken from the cache,
                // before the child is opened, so back then returns to that parent.
                if (!navigationStack.peek().id.equals(menuItem.key)) {
                    if (!navigationStack.peek().id.equals(menuItem.parentKey)) {
                        navigationStack.clear();
                        ContainerPage newCurrent = (ContainerPage) dataCache.getObject(menuItem.parentKey);
                        navigationStack.push(new NavigationEntry(newCurrent.id, newCurrent.title));
                        currentContainer = (ContainerPage) dataCache.getObject(newCurrent.id);
                    }
                    openChildById(menuItem.key);
                }
                break;
            case 3:
                startActivityClearTask(null);
                return;
        }

        // If this is not the root of the task then restart it.
        if (!isTaskRoot()) {
            AppUtils.restartActivity(this, BrowseCDSActivity.class);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 15 carries an "index" extra, which is passed to the content fragment's
        // onViewModeChanged. This needs both the data intent and the content fragment to be
        // present.
        if (resultCode == 15) {
            Bundle extras = data.getExtras();
            int pos = extras.getInt("index");
            BaseContentFragment fragment = (BaseContentFragment)getSupportFragmentManager().findFragmentById(R.id.contentFragmentContainer);
            fragment.onViewModeChanged(pos);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Called by the system when the device configuration changes while your activity is running.
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is passed the new configuration so the drawer indicator matches it.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // setUpActivity receives the layout, so views are looked up only after it returns.
        setUpActivity(savedInstanceState, R.layout.activity_browse);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);

        // Create a drawer toggle.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.setDrawerListener(drawerToggle);

        // Either we populate the activity for a fresh start or we restore from the previous activity.
        if (savedInstanceState == null) {
           // Load the fragments.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.drawer_frame, new DrawerFragment(), "DRAWER_FRAGMENT");
            fragmentTransaction.replace(R.id.miniPlayerFragment, new MiniPlayer());
            fragmentTransaction.commit();
        }
        else {
            navigationStack = new NavigationStack(savedInstanceState.getBundle("navigationStack"));
            parentTitle = savedInstanceState.getString("searchParentsTitle");
            if (!navigationStack.isEmpty()) {
                // The key "response:" plus the top id matches what onSaveInstanceState writes.
                savedResponse = savedInstanceState.getBundle("response:" + navigationStack.peek().id);
            }
        }

        // If this is a new intent then we'll load the indicated folder.
        // Otherwise we need to recover our previous state.
        if (freshStart && "BROWSE_ID".equals(getIntent().getAction())) {
            // On a fresh start, BROWSE_ID seeds a new stack with the intent's container bundle and
            // follows the same cache-or-load path as openContainer.
            Log.d("BrowseCDSActivity", "[onCreate] Received new intent to browse : " + getIntent().getStringExtra("id"));

            // Start a new set of  history.
            Log.d("BrowseCDSActivity", "[onCreate] Starting new navigation stack at : " + getIntent().getStringExtra("id"));

            Bundle bundle = getIntent().getBundleExtra("container");
            parentTitle = bundle.getString("context");
            cancelLoading();
            Container container = new Container(bundle);
            navigationStack.push(new NavigationEntry(container));
            ContainerPage cached = dataCache.findFolder(container);
            if (cached == null) {
                currentContainer = new ContainerPage(container);
                setProgressVisible(true);
                AppUtils.executeParallel(retainedState.createTask(this), new BrowseRequest(container));
                displayContainer();
            }
            else {
                currentContainer = cached;
                displayContainer();
            }
        }
        else {
            // See if we're currently navigated into folder or if we're sitting at root.
            // If we're sitting at the root  we may need to open the last folder the user was browsing.
            // If we're currently navigated into folder then just make sure it's refreshed.
            String currentId = navigationStack.isEmpty() ? "0" : navigationStack.peek().id;
            if ("0".equals(currentId)) {
                currentContainer = (ContainerPage) dataCache.getObject("0");
                openChildById(PreferenceManager.getDefaultSharedPreferences(this).getString("browseLastId", "V"));
            }
            else {
                // If the folder is not cached or is stale, load it again.

                if (!dataCache.objects.containsKey(currentId) || dataCache.getObject(currentId).status == 3) {
                    if (currentContainer == null) {
                        // currentContainer is taken from the cache when it is there, and otherwise
                        // rebuilt from the saved bundle.
                        currentContainer = (ContainerPage) dataCache.getObject(currentId);
                        if (currentContainer == null) {
                            currentContainer = new ContainerPage(savedResponse);
                        }
                    }
                    // Load it.
                    if (currentContainer.status == 1 || currentContainer.status == 3) {
                        setProgressVisible(true);
                    }
                    // When retainedState already holds a loadTask, no second request is started.
                    if (retainedState.loadTask == null) {
                        currentContainer.status = 1;
                        setProgressVisible(true);
                        if (currentContainer.id.length() != 1 && !dataCache.objects.containsKey(ErrorLogger.parentIdOf(currentContainer.id))) {
                            // Load the parent as well when it is not cached.
                            ContainerPage root = (ContainerPage) dataCache.getObject("0");
                            // When a nested container's parent is not cached, the parent is
                            // requested first in the same task, looked up among the root's
                            // children, or else made from its id and the parent title.
                            String parentId = ErrorLogger.parentIdOf(currentContainer.id);
                            Container parent = (Container) root.findChild(parentId);
                            if (parent == null) {
                                parent = new Container(parentId, getParentTitle(), ErrorLogger.parentIdOf(parentId));
                            }
                            AppUtils.executeParallel(retainedState.createTask(this), new BrowseRequest(parent), new BrowseRequest(currentContainer));
                        }
                        else {
                            AppUtils.executeParallel(retainedState.createTask(this), new BrowseRequest(currentContainer));
                        }
                    }
                }
                else {
                    // If we were previously navigated into a folder we need to show it.

                    currentContainer = (ContainerPage) dataCache.getObject(currentId);
                    setProgressVisible(false);
                }
            }
        }

        // On a fresh start or for a top-level container, load a new content fragment.
        if (freshStart) {
            // These replaces run in onCreate, before any state save, so a plain commit is used.
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.contentFragmentContainer, BaseContentFragment.createContentFragment(currentContainer, getParentTitle()));
            fragmentTransaction.commit();
        }
        else if (currentContainer.id.length() == 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.contentFragmentContainer, BaseContentFragment.createContentFragment(currentContainer, getParentTitle()));
            fragmentTransaction.commit();
        }
        else {
            // Otherwise the restored fragment is reused when its type matches the page.
            showContentFragment();
        }

        // Handle the action of the starting intent.

        handleIntent(getIntent());

        // Set the title and subtitle.
        updateTitle();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The donate item is shown only when App.appFlag is set.
        if (!App.appFlag) {
            menu.findItem(R.id.menu_item_donate).setVisible(false);
        }
        super.onCreateOptionsMenu(menu);
        return true;
    }


    /**
     * Handles the keys used for navigation, playback and search; other keys are passed on.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back first closes an open drawer, but only when App.DEV_SHOW_DRAWER is set.
                // Otherwise a stack of one or fewer entries finishes the activity.
                if (App.DEV_SHOW_DRAWER && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                }
                else if (navigationStack.size() == 1) {
                    finish();
                }
                else {
                    cancelLoading();
                    if (navigationStack.size() <= 1) {
                        finish();
                    }
                    else {
                        // Resume the parent container.
                        navigationStack.pop();
                        NavigationEntry parentInfo = navigationStack.lastElement();
                        ContainerPage cached = (ContainerPage) dataCache.getObject(parentInfo.id);
                        if (cached != null) {
                            currentContainer = cached;
                            displayContainer();
                        }
                        else {
                            // Fall back to constructing a fake container using the navigation info we have.
                            NavigationEntry parent = navigationStack.size() > 1 ? navigationStack.get(navigationStack.size() - 2) : null;
                            Container container = new Container(parentInfo.id, parentInfo.title, parent != null ? parent.id : ErrorLogger.parentIdOf(parentInfo.id));
                            currentContainer = new ContainerPage(container);
                            setProgressVisible(true);
                            AppUtils.executeParallel(retainedState.createTask(this), new BrowseRequest(container));
                            displayContainer();
                        }
                    }
                }
                return true;

            case KeyEvent.KEYCODE_MUSIC:
            case KeyEvent.KEYCODE_M:
                // Open the audio player.
                startActivityClearTask(AudioPlayerActivity.class);
                return true;

            // The info key opens the player only when the playback queue is not empty; otherwise
            // it falls through to the default handling.
            case KeyEvent.KEYCODE_INFO:
                if (App.instance.getPlaybackQueue().getSize() > 0) {
                    startActivityClearTask(AudioPlayerActivity.class);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_S:
                Intent intent = new Intent(this, SearchCDSActivity.class);
                // The search screen receives the id of the container being shown as "containerId".
                intent.putExtra("containerId", currentContainer.id);
                startActivity(intent);
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.contentFragmentContainer);
                // Only a selected Clip in a VideoBrowseFragment is handled here; anything else
                // goes to the default handling. A clip with exactly one source plays at ORIGINAL
                // whatever the default is. Otherwise it plays at the default quality when that is
                // set and not NONE, and failing that a quality dialog is shown.
                if (f instanceof VideoBrowseFragment) {
                    VideoBrowseFragment fragment = (VideoBrowseFragment)f;
                    // Play the selected clip.
                    int selectedItemPosition = fragment.listView.getSelectedItemPosition();
                    if (selectedItemPosition != -1) {
                        BrowseNode node = (BrowseNode) fragment.response.children.get(selectedItemPosition);
                        if (node instanceof Clip) {
                            FragmentActivity activity = fragment.getActivity();
                            Clip clip = (Clip) node;
                            if (activity != null && !activity.isFinishing()) {
                                Quality quality = App.instance.defaultQuality;
                                ArrayList streams = clip.sources;
                                if (streams != null && streams.size() == 1) {
                                    VideoLauncher.playVideo(activity, clip, Quality.ORIGINAL, null);
                                }
                                else if (quality != null && quality != Quality.NONE) {
                                    VideoLauncher.playVideo(activity, clip, quality, null);
                                }
                                else {
                                    Dialogs.createQualityDialog(activity, clip, null).show();
                                }
                            }
                            return true;
                        }
                    }
                }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Storing the intent makes later getIntent calls see it rather than the launching intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        // Did the user press the nav drawer button.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // The user pressed something else.
        switch (item.getItemId()) {
            case R.id.menu_item_refresh:
                refreshContainer();
                return true;

            case R.id.menu_item_search:
                Intent intent = new Intent(this, SearchCDSActivity.class);
                intent.putExtra("containerId", currentContainer.id);
                startActivity(intent);
                return true;

            case R.id.menu_item_logout:
                logout();
                return true;

            case R.id.menu_item_view_mode_details:
            case R.id.menu_item_view_mode_thumbnails:
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // The view mode is stored per first character of the id, so "V12" writes
                // "displayViewMode:V" as 1 for thumbnails or 0 for details. That value applies to
                // every container in the same top-level branch, and displayContainer then builds a
                // fragment that uses it.
                editor.putInt("displayViewMode:" + currentContainer.id.charAt(0), item.getItemId() == R.id.menu_item_view_mode_thumbnails ? 1 : 0);
                editor.apply();
                displayContainer();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Synchronize the toggle state after onRestoreInstanceState has occurred.
     */
    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This is called after restore, so the indicator matches the restored drawer state.
        drawerToggle.syncState();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        final int size = navigationStack.size();
        String[] ids = new String[size];
        String[] titles = new String[size];
        int i = 0;
        // Stack iterates from bottom to top, so the parallel arrays keep push order and
        // NavigationStack(Bundle) rebuilds the same stack.
        for (NavigationEntry entry : navigationStack) {
            ids[i] = entry.id;
            titles[i] = entry.title;
            i++;
        }
        Bundle navBundle = new Bundle();
        navBundle.putStringArray("ids", ids);
        navBundle.putStringArray("titles", titles);
        outState.putBundle("navigationStack", navBundle);
        if (parentTitle != null) {
            outState.putString("searchParentsTitle", parentTitle);
        }

        // Save the current response so it can be restored.
        if (currentContainer != null) {
            // Only the top page is saved, keyed by its id, which is the key onCreate looks up
            // through the restored stack top.
            outState.putBundle("response:" + currentContainer.id, currentContainer.toBundle());
        }
        else if (savedResponse != null) {
            outState.putBundle("response:" + savedResponse.getString("id"), savedResponse);
        }

        super.onSaveInstanceState(outState);
    }

    public final void openChildAt(final int pos) {
        // The position indexes the current page's children. It must be in range, and the child
        // there must be a Container.
        openContainer((Container) currentContainer.children.get(pos));
    }

    public final String getParentTitle()
    {
        // For a stack of three entries this returns the title at index 1. For a stack of zero or
        // one entries it returns the parentTitle field, which may be null.
        return navigationStack.size() < 2 ? parentTitle : navigationStack.get(navigationStack.size() - 2).title;
    }

    @Override
    public final String getCurrentKey() {
        return navigationStack.isEmpty() ? "0" : navigationStack.peek().id;
    }

    /**
     * A Stack of entries that can also be rebuilt from the id and title arrays written by
     * onSaveInstanceState.
     */
    public static final class NavigationStack extends Stack<NavigationEntry>
    {
        public NavigationStack()
        {

        }

        public NavigationStack(Bundle bundle)
        {
           // The two arrays must be the same length. They are pushed in index order, so index 0
           // ends at the bottom.
           String[] ids = bundle.getStringArray("ids");
            String[] titles = bundle.getStringArray("titles");
            for (int i = 0; i < ids.length; i++) {
                push(new NavigationEntry(ids[i], titles[i]));
            }
        }
    }

    /**
     * An immutable id and title pair, which is all that is needed to save the stack or rebuild a
     * placeholder Container.
     */
    public static final class NavigationEntry {
        public final String id;
        public final String title;

        public NavigationEntry(final String id, final String title)
        {
            this.id = id;
            this.title = title;
        }

        public NavigationEntry(final Container container)
        {
            this.id = container.id;
            this.title = container.title;
        }

        @Override
        public final String toString() {
            // For example, id "V1" with title "Title" gives "V1 (Title)".
            return id + " (" + title + ")";
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
