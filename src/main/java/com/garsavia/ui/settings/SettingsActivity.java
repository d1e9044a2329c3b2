/*
 * Shows the general settings screen and attaches listeners to its preferences. The activity adds
 * GeneralPrefsFragment only on first creation, because the fragment manager restores it after
 * recreation. The fragment loads the settings XML and then wires its handlers. A video quality
 * change updates the app default, and a profile change asks for confirmation before a reset. A
 * theme change or a consent reset shows a reset dialog, and the usage-tracking box sets the
 * analytics opt-out. The consent reset entry is removed unless App.appFlag is set.
 */
package com.garsavia.ui.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import androidx.fragment.app.FragmentActivity;

import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.preference.SummaryListPreference;

import app.browse.dialog.Dialogs;
import app.browse.dialog.PreferenceCancelListener;
import app.browse.dialog.ResetCacheListener;
import app.preferences.BaseSettingsActivity;
import app.preferences.SettingsFragment;

public class SettingsActivity extends BaseSettingsActivity {
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContent, new GeneralPrefsFragment()).commit();
		}
	}
	
	public static class GeneralPrefsFragment extends SettingsFragment {
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			
			initPreferences(savedInstanceState, R.xml.settings);
			
			PreferenceScreen screen = getPreferenceScreen();
			
			// videoDefaultQuality is looked up inside the prefCatCore category rather than on the
			// whole screen.
			PreferenceCategory category = (PreferenceCategory) screen.findPreference("prefCatCore");
			Preference videoDefaultQualityPref = category.findPreference("videoDefaultQuality");
			videoDefaultQualityPref.setOnPreferenceChangeListener(new VideoQualityChangeListener());
			
			SummaryListPreference profilePref = (SummaryListPreference) findPreference("profile");
			SummaryListPreference videoPlayerPref = (SummaryListPreference) findPreference("videoPlayer");
			
			// The summaries shown for each list entry come from resource string arrays.
			profilePref.entrySummaries = getResources().getStringArray(R.array.profile_summaries);
			profilePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public final boolean onPreferenceChange(Preference preference, Object newValue) {
					String newValueStr = (String) newValue;
					// Choosing the current value again does nothing; a new value opens a dialog
					// asking to apply it. OK hands the new value to ResetCacheListener, while
					// cancelling hands the old key, value and entry to PreferenceCancelListener.
					// The change is accepted either way, so the new value is stored before the
					// user answers.
					if (!newValueStr.equals(((ListPreference) preference).getValue())) {
						FragmentActivity activity = getActivity();
						SummaryListPreference pref = (SummaryListPreference) preference;
						String oldPrefKey = pref.getKey();
						String oldPrefKeyValue = pref.getValue();
						CharSequence oldPrefEntryValue = pref.getEntry();
						
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(R.string.settings_profile_apply_message)
							.setTitle(null)
							.setCancelable(true)
							.setPositiveButton(R.string.ok, new ResetCacheListener(activity, newValueStr));
						builder.setOnCancelListener(new PreferenceCancelListener(activity, oldPrefKey, oldPrefKeyValue, pref, oldPrefEntryValue));
						AlertDialog dialog = builder.create();
						dialog.show();
					}
					return true;
				}
			});
			videoPlayerPref.entrySummaries = getResources().getStringArray(R.array.video_player_summaries);
			
			Preference displayThemePref = findPreference("displayTheme");
			displayThemePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public final boolean onPreferenceChange(Preference preference, Object newValue) {
					// signal activities to reset to enforce new theme
					Dialog resetDialog = Dialogs.createResetDialog(getActivity());
					resetDialog.show();
					return true;
				}
			});
			
			CheckBoxPreference trackUsagePref = (CheckBoxPreference) findPreference("advancedTrackUsage");
			trackUsagePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@SuppressWarnings("deprecation")
				@Override
				public final boolean onPreferenceChange(Preference preference, Object newValue) {
					GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(getActivity());
					// A checked box means tracking is on, so the opt-out is its negation: checked
					// gives setAppOptOut(false).
					googleAnalytics.setAppOptOut(!(Boolean) newValue);
					return true;
				}
			});
			
			Preference resetConsentPref = findPreference("advancedResetConsent");
			// With App.appFlag set, the consent reset is offered and followed by the reset dialog;
			// otherwise the entry is removed from the advanced category.
			if (App.appFlag) {
				resetConsentPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public final boolean onPreferenceClick(Preference preference) {
						ConsentInformation.getInstance(getActivity()).reset();
						// signal activities to reset
						Dialog resetDialog = Dialogs.createResetDialog(getActivity());
						resetDialog.show();
						return true;
					}
				});
			} else {
				PreferenceCategory advCat = (PreferenceCategory) findPreference("advanced");
				advCat.removePreference(resetConsentPref);
			}
		}
	}
	
}
