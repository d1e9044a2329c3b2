/*
 * Copies a changed checkbox value into the static ScrobbleBroadcaster.enabled flag and always
 * accepts the change.
 */
package com.garsavia.ui.settings;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import app.audio.cache.ScrobbleBroadcaster;

public final class ScrobbleChangeListener implements OnPreferenceChangeListener {
	
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		ScrobbleBroadcaster.enabled = (Boolean) newValue;
		return true;
	}
}
