/*
 * Parses the chosen list value as a Quality constant and stores it as the app-wide default;
 * valueOf throws when no constant has that name.
 */
package com.garsavia.ui.settings;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.garsavia.App;

import app.content.Quality;

public final class VideoQualityChangeListener implements OnPreferenceChangeListener {
	
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		App.instance.defaultQuality = Quality.valueOf(((String) newValue));
		return true;
	}
}
