/*
 * Shows the audio player settings and adapts them to storage permission, App.appFlag and whether
 * the scrobbler package is installed. On first creation the activity adds
 * AudioPlayerPrefsFragment. The fragment disables the cache category when storage permission is
 * missing and wires the hide-music, artwork and scrobble listeners. Scrobbling is then either
 * offered with a setup entry that launches the scrobbler, or shown disabled.
 */
package com.garsavia.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.util.Log;

import com.garsavia.App;
import com.garsavia.R;

import app.preferences.BaseSettingsActivity;
import app.preferences.SettingsFragment;
import app.util3.AppUtils;

public class SettingsAudioPlayerActivity extends BaseSettingsActivity {
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContent, new AudioPlayerPrefsFragment()).commit();
		}
	}
	
	public static class AudioPlayerPrefsFragment extends SettingsFragment {
		@Override
		public final void updateSummary(Preference preference) {
			// With App.appFlag set, the cache size entry shows a fixed summary instead of the base
			// one.
			if (preference != null && "audioPlayerCacheSize".equals(preference.getKey())) {
				if (App.appFlag) {
					preference.setSummary(R.string.settings_audio_player_cache_size_summary_free_version);
					return;
				}
			}
			super.updateSummary(preference);
		}
		
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			
			initPreferences(savedInstanceState, R.xml.settings_audio_player);
			
			PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference("audioPlayerCachePrefCat");
			// With permission, the notice about the denied permission is removed; without it, the
			// whole cache category is disabled and the notice stays.
			if (AppUtils.hasStoragePermission(getActivity())) {
				category.removePreference(getPreferenceScreen().findPreference("audioPlayerCachePermissionDenied"));
			} else {
				category.setEnabled(false);
			}
			
			getPreferenceScreen().findPreference("audioPlayerHideMusic").setOnPreferenceChangeListener(new HideMusicChangeListener());
			getPreferenceScreen().findPreference("audioPlayerExtractEmbeddedArtwork").setOnPreferenceChangeListener(new ExtractArtworkChangeListener());
			
			CheckBoxPreference scrobblePref = (CheckBoxPreference) getPreferenceScreen().findPreference("audioPlayerScrobbleTracks");
			Preference setupPref = getPreferenceScreen().findPreference("audioPlayerScrobbleTracksSetupSLS");
			Preference notInstalledPref = getPreferenceScreen().findPreference("audioPlayerScrobbleTracksSLSNotInstalled");
			// From here on, category refers to the scrobbling category, and the removals below act
			// on it.
			category = (PreferenceCategory) getPreferenceScreen().findPreference("audioPlayerScrobbleTracksPrefCat");
			
			// check whether Simple Last.fm Scrobbler is installed
			PackageManager pm = getActivity().getPackageManager();
			boolean slsPackageExists = true;
			try {
				// getPackageInfo throws NameNotFoundException for an absent package, and that
				// exception is how absence is detected.
				pm.getPackageInfo("com.adam.aslfms", PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException e) {
				slsPackageExists = false;
			}
			
			if (slsPackageExists) {
				category.removePreference(notInstalledPref);
				
				// Installed but App.appFlag is set: scrobbling is shown disabled with a summary,
				// and the setup entry is removed.
				if (App.appFlag) {
					scrobblePref.setEnabled(false);
					scrobblePref.setSummary(R.string.feature_not_available_in_free_version);
					category.removePreference(setupPref);
				} else {
					// Only in this branch do the scrobble listener and the setup launcher get
					// attached.
					scrobblePref.setOnPreferenceChangeListener(new ScrobbleChangeListener());
					
					setupPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public final boolean onPreferenceClick(Preference preference) {
							Context context = getActivity();
							PackageManager manager = context.getPackageManager();
							Intent i = manager.getLaunchIntentForPackage("com.adam.aslfms");
							try {
								// A null launch intent and a failed start are both only logged;
								// the click still counts as handled.
								if (i == null) {
									Log.w("SimpleLastFMScrobbler", "[openSimpleLastFmScrobbler] Failed to open : no intent found");
								} else {
									context.startActivity(i);
								}
							} catch (ActivityNotFoundException ex) {
								Log.w("SimpleLastFMScrobbler", "[openSimpleLastFmScrobbler] Failed to open", ex);
							}
							return true;
						}
					});
				}
			} else {
				// Not installed: the setup entry is removed, the not-installed notice stays, and
				// scrobbling is disabled.
				category.removePreference(setupPref);
				scrobblePref.setEnabled(false);
			}
		}
	}
	
}
