/*
 * Shows the image cache settings, where each of three cache folders has an entry that shows its
 * size and empties the folder when clicked. Without storage permission the storage category is
 * disabled and nothing is measured. Sizing and deleting run on new threads, and their summary
 * updates are posted to the main thread through mainHandler. After a folder is deleted,
 * initImageCaches recreates the current server's folders, and then the size is measured again.
 */
package com.garsavia.ui.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;

import com.garsavia.App;
import com.garsavia.R;

import java.io.File;

import app.cache.CdsClient;
import app.preferences.BaseSettingsActivity;
import app.preferences.SettingsFragment;
import app.util3.AppUtils;
import app.log.ErrorLogger;

public class SettingsImageCachingActivity extends BaseSettingsActivity {
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContent, new ImageCachingPrefsFragment()).commit();
		}
	}
	
	public static class ImageCachingPrefsFragment extends SettingsFragment {
		public static final int DEFAULT_FLAG = 0;
		public Preference cleanThumbnailPref;
		public Preference cleanImagePref;
		public Preference cleanOnlinePref;
		// The measuring and cleaning threads post their results here; unlike getActivity(), it
		// stays usable after the screen is gone.
		public final Handler mainHandler = new Handler(Looper.getMainLooper());
		
		/**
		 * Shows a placeholder at once, sums the folder on a new thread and posts the formatted
		 * size back. Every call shown here is made on the main thread, because it sets the summary
		 * directly.
		 */
		public final void updateCacheSize(final Preference summaryPref, final File folder) {
			summaryPref.setSummary("Calculating size...");
			new Thread(new Runnable() {
				public void run() {
					final long size = AppUtils.folderSize(folder);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							summaryPref.setSummary(AppUtils.formatFileSize(size));
						}
					});
				}
			}).start();
		}
		
		// re-creates the cache folders of the current server after cleaning
		private void initImageCaches() {
			// Does nothing when there is no client. The two per-server folders are keyed by the
			// client's databaseId, and the online metadata folder is recreated with its all
			// subfolder.
			CdsClient client = App.instance.cdsClient;
			if (client != null) {
				String cacheId = client.databaseId;
				ErrorLogger.ensureDirectory(ErrorLogger.getCacheDir("ThumbnailCache", cacheId));
				ErrorLogger.ensureDirectory(ErrorLogger.getCacheDir("ImageCache", cacheId));
				ErrorLogger.ensureDirectory(ErrorLogger.getCacheDir("OnlineMetadataCache/all"));
			}
		}
		
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			
			initPreferences(savedInstanceState, R.xml.settings_image_caching);
			
			final PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("storagePrefCat");
			// With permission, the denied notice is removed and the three clean entries are wired
			// and measured; without it, the category is disabled.
			if (AppUtils.hasStoragePermission(getActivity())) {
				category.removePreference(getPreferenceScreen().findPreference("storagePermissionDenied"));
				
				cleanThumbnailPref = getPreferenceScreen().findPreference("storageCleanThumbnailCache");
				cleanThumbnailPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference clickedPreference) {
						// Every clean entry follows the same order: show the cleaning summary,
						// delete the folder on a thread, recreate the folders, then post a new
						// measurement that starts its own thread.
						cleanThumbnailPref.setSummary(R.string.cleaning_cache);
						new Thread(new Runnable() {
							public void run() {
								// The folder is taken here without a cache id, while
								// initImageCaches recreates folders with the current client's id.
								AppUtils.deleteRecursively(ErrorLogger.getCacheDir("ThumbnailCache"));
								initImageCaches();
								mainHandler.post(new Runnable() {
									public void run() {
										updateCacheSize(cleanThumbnailPref, ErrorLogger.getCacheDir("ThumbnailCache"));
									}
								});
							}
						}).start();
						return true;
					}
				});
				
				cleanImagePref = getPreferenceScreen().findPreference("storageCleanImageCache");
				cleanImagePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference clickedPreference) {
						cleanImagePref.setSummary(R.string.cleaning_cache);
						new Thread(new Runnable() {
							public void run() {
								AppUtils.deleteRecursively(ErrorLogger.getCacheDir("ImageCache"));
								initImageCaches();
								mainHandler.post(new Runnable() {
									public void run() {
										updateCacheSize(cleanImagePref, ErrorLogger.getCacheDir("ImageCache"));
									}
								});
							}
						}).start();
						return true;
					}
				});

				cleanOnlinePref = getPreferenceScreen().findPreference("storageCleanOnlineCache");
				cleanOnlinePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference clickedPreference) {
						cleanOnlinePref.setSummary(R.string.cleaning_cache);
						new Thread(new Runnable() {
							public void run() {
								AppUtils.deleteRecursively(ErrorLogger.getCacheDir("OnlineMetadataCache"));
								initImageCaches();
								mainHandler.post(new Runnable() {
									public void run() {
										updateCacheSize(cleanOnlinePref, ErrorLogger.getCacheDir("OnlineMetadataCache"));
									}
								});
							}
						}).start();
						return true;
					}
				});
				
				// Initial sizes for all three entries, each measured on its own thread.
				updateCacheSize(cleanThumbnailPref, ErrorLogger.getCacheDir("ThumbnailCache"));
				updateCacheSize(cleanImagePref, ErrorLogger.getCacheDir("ImageCache"));
				updateCacheSize(cleanOnlinePref, ErrorLogger.getCacheDir("OnlineMetadataCache"));
				
			} else {
				category.setEnabled(false);
			}
		}
	}
	
}
