/*
 * Runs a content search inside one container and shows the results. A search intent, either the
 * standard search action or the series-guide episode action, goes through handleIntent, which
 * checks the network and starts a CdsRequestTask. onFinished then reads the response from
 * dataCache by request id and merges its category groups. It either opens the single matching
 * episode or shows a CdsResultsFragment through showResults. containerId, requestId, query and
 * category are saved across recreation, and on restore the search is rerun only when the cached
 * result is gone.
 */
package com.garsavia.ui.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garsavia.R;
import com.garsavia.ui.BaseCdsActivity;
import com.garsavia.ui.video.VideoDetailsActivity;

import app.cache.CdsRequestTask;
import app.content.ApiResponse;
import app.content.BrowseNode;
import app.content.Clip;
import app.content.Container;
import app.content.MediaQuery;
import app.content.Request;
import app.content.SearchRequest;
import app.util3.AppUtils;
import browse.CdsResultsFragment;

import java.util.List;

public class SearchCDSActivity extends BaseCdsActivity {
	
	/**
	 * Id of the container searched in; its first character also picks the action bar title and the
	 * query hint.
	 */
	public String containerId;
	/**
	 * Cache key of the last finished search, set in onFinished and used on restore to look the
	 * result up in dataCache.
	 */
	public String requestId;
	public String query;
	/**
	 * Task of the search in flight; onFinished sets it back to null.
	 */
	public CdsRequestTask searchTask;
	/**
	 * Category handed to the results fragment; onFinished passes null through showResults.
	 */
	public String category;
	public MenuItem searchMenuItem;
	/**
	 * The title comes from the first character of the id: "A" gives the audio folder title, "I"
	 * the image one and "V" the video one. Any other character, or a null id, keeps the server
	 * name. Example: "V12" gives the video folder title.
	 */
	public static String getContainerTitle(Context context, String containerId) {
		String containerTitle = context.getString(R.string.server_name);
		if (containerId != null) {
			String type = containerId.substring(0, 1);
			if (type.equals("A")) {
				containerTitle = context.getString(R.string.folder_audio);
			} else if (type.equals("I")) {
				containerTitle = context.getString(R.string.folder_image);
			} else if (type.equals("V")) {
				containerTitle = context.getString(R.string.folder_video);
			}
		}
		return containerTitle;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		setUpActivity(savedInstanceState, R.layout.activity_search);
		// On first creation only the container id comes from the intent; after recreation all four
		// saved fields come back from the bundle.
		if (savedInstanceState == null) {
			containerId = getIntent().getStringExtra("containerId");
		} else {
			containerId = savedInstanceState.getString("containerId");
			requestId = savedInstanceState.getString("requestId");
			category = savedInstanceState.getString("category");
			query = savedInstanceState.getString("query");
		}
		
		getSupportActionBar().setTitle(getContainerTitle(this, containerId));
		
		Fragment resultsFragment = getSupportFragmentManager().findFragmentById(R.id.contentFragmentContainer);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		// On a fresh start the launching intent is handled as a new search.
		if (freshStart) {
			handleIntent(getIntent());
		} else {
			
			// restore state
			// if we are coming from orientation change, the results should still be in the cache,
			// otherwise we treat the current request as if it was a new one
			
			if (!(dataCache.objects.containsKey(requestId))) { // result not in cache anymore, so rerun search
				// Drop the stale results fragment so the rerun replaces it; the removal is
				// committed only at the end, after the rerun has started.
				if (resultsFragment instanceof CdsResultsFragment) {
					transaction.remove(resultsFragment);
				}
				// The current intent is rewritten as a plain search for the saved query, so
				// handleIntent takes the ACTION_SEARCH path. Because onNewIntent stores this
				// intent, onFinished then skips the episode matching.
				Intent intent = getIntent();
				intent.setAction(Intent.ACTION_SEARCH);
				intent.putExtra(SearchManager.QUERY, query);
				onNewIntent(intent);
			}
		}
		// Committed in both branches, even when the transaction holds no operation.
		transaction.commit();
	}
	
	@Override
	public final void onNewIntent(Intent intent) {
		// The stored intent is replaced first, because onCreateOptionsMenu and onFinished read the
		// action from getIntent().
		setIntent(intent);
		handleIntent(intent);
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		// The home button closes the search screen.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@SuppressWarnings("deprecation")
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the options menu from XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search, menu);
		searchMenuItem = menu.findItem(R.id.menu_item_search);
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// The SearchView is built in code from the themed action bar context and bound to the
		// searchable configuration of this component.
		SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
		
		// The hint names the container, for example the video folder title for a "V" id; it also
		// becomes the menu item title.
		String queryHint = getString( R.string.search_container, getContainerTitle(this, containerId) );
		searchView.setQueryHint(queryHint);
		searchMenuItem.setTitle(queryHint);
		MenuItemCompat.setActionView(searchMenuItem, searchView);
		
		// For the series-guide action the search view stays collapsed; for any other intent it
		// opens expanded.
		if (! "com.garsavia.ui.search.SearchCDSActivity.ACTIONS_SERIES_GUIDE_EPISODE_SEARCH".equals(getIntent().getAction())) {
			MenuItemCompat.expandActionView(searchMenuItem);
		}
		// Shows the current query without submitting it, so no new search starts.
		searchView.setQuery(query, false);
		
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		outState.putString("containerId", containerId);
		outState.putString("requestId", requestId);
		outState.putString("query", query);
		outState.putString("category", category);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Starts a search for either action. It returns without searching when containerId or the
	 * query extra is null, or when there is no active network that is connected or connecting; in
	 * that last case a short toast is shown.
	 */
	public final void handleIntent(Intent intent) {
		// containerId must be set before calling this method.
		// This method takes care of handling the ACTION_SEARCH intent
		// as well as the series guide episode search intent by triggering a search.
		
		if (containerId == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if ((Intent.ACTION_SEARCH.equals(action)) || ("com.garsavia.ui.search.SearchCDSActivity.ACTIONS_SERIES_GUIDE_EPISODE_SEARCH".equals(action))) {
			// The query is stored before the null check, so a missing extra leaves query null.
			query = intent.getStringExtra(SearchManager.QUERY);
			if (query == null) {
				return;
			}
			// Called before the network check, so it runs even when no search follows.
			cancelLoading();
			
			/////////////////////////////////////////////////
			// Check network connection
			Context context = getApplicationContext();
			boolean networkConnectionExists;
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if ((netInfo != null) && netInfo.isConnectedOrConnecting()) {
				networkConnectionExists = true;
			} else {
				networkConnectionExists = false;
				Toast.makeText(context, R.string.error_no_network, Toast.LENGTH_SHORT).show();
			}
			if (!networkConnectionExists) {
				return;
			}
			
			/////////////////////////////////////////////////
			// Execute search
			setProgressVisible(true);
			// A new task is made for each search; searchTask keeps it so onFinished can detach its
			// callback.
			searchTask = new CdsRequestTask(this);
			Request request = new SearchRequest(containerId, query);
			AppUtils.executeParallel(searchTask, new Request[] { request });
			
		}
	}
	
	/**
	 * Hides the progress display and replaces the content area with a new results fragment. The
	 * fragment gets requestId and category as arguments, and category is stored even when it is
	 * null.
	 */
	public final void showResults(String requestId, String category) {
		this.category = category;
		
		setProgressVisible(false);
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		getResources();
		CdsResultsFragment listFragment = new CdsResultsFragment();
		Bundle args = new Bundle();
		args.putString("requestId", requestId);
		listFragment.setArguments(args);
		listFragment.getArguments().putString("category", this.category);
		listFragment.mode = 2;
		transaction.replace(R.id.contentFragmentContainer, listFragment);
		transaction.commit();
	}
	
	@Override
	public final void onProgress(ApiResponse[] responses) {
		// do nothing
	}
	
	@Override
	public final void onFinished(Exception error, Request request, CdsRequestTask task) {
		// Detaches the callback from the stored task, or from the reporting task when none is
		// stored, then forgets the stored task.
		if (searchTask != null) {
			searchTask.callback = null;
		} else if (task != null) {
			task.callback = null;
		}
		searchTask = null;
		
		if (error == null) {
			// The response is read from dataCache under the id of the finished request.
			requestId = request.getId();
			MediaQuery response = (MediaQuery) dataCache.getObject(requestId);
			
			// consolidate models
			response.items.clear();
			for (MediaQuery.CategoryGroup cat : response.children) {
				response.items.addAll(cat.items);
			}
			
			if ("com.garsavia.ui.search.SearchCDSActivity.ACTIONS_SERIES_GUIDE_EPISODE_SEARCH".equals(getIntent().getAction())) {
				List<BrowseNode> models = null;
				
				// Only the first EPISODES group is searched.
				for (MediaQuery.CategoryGroup cat : response.children) {
					if (cat.category == MediaQuery.Category.EPISODES) {
						models = cat.items;
						break;
					}
				}
				
				if (models != null) {
					Bundle extras = getIntent().getExtras();
					String seriesQuery = extras.getString("series");
					// getInt yields 0 when the extra is absent.
					int seasonNumber = extras.getInt("seasonNumber");
					
					Clip match = null;
					int matchCount = 0;
					
					if (seriesQuery != null) {
						for(BrowseNode aModel: models) {
							// Example: series "Show" and season 2 match "Show/Season 2" but not
							// "Show/Season 12", because the suffix needs a space before the
							// number. Every match is counted, and the last one is kept.
							if (aModel.context.startsWith(seriesQuery + "/") && aModel.context.endsWith(" " + seasonNumber)) {
								matchCount++;
								match = (Clip) aModel;
							}
						}
					}
					
					if (matchCount == 1) { // Exactly one result, open detail view.
						startActivity(VideoDetailsActivity.createContainerIntent(this, new Container(match) ));
						finish();
						return;
					}
				}
			}
			
			// Reached for normal searches, and for episode searches with zero or several matches.
			showResults(requestId, null);
		} else {
			// A failed search keeps any fragment already shown and refreshes it in mode 4 instead
			// of replacing it.
			setProgressVisible(false);
			handleUserVisibleException(error);
			CdsResultsFragment listFragment = (CdsResultsFragment) getSupportFragmentManager().findFragmentById(R.id.contentFragmentContainer);
			if (listFragment != null) {
				listFragment.mode = 4;
				listFragment.refresh();
			}
		}
	}
	
}
