package com.garsavia.ui.settings;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import app.log.ErrorLogger;

import app.util3.AppUtils;

public final class HideMusicChangeListener implements OnPreferenceChangeListener {
	
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		// The checkbox value goes straight through, so checking it sets the marker on the audio
		// cache directory.
		AppUtils.setNoMediaMarker(ErrorLogger.getAudioCacheDirectory(), (Boolean) newValue);
		return true;
	}
}
