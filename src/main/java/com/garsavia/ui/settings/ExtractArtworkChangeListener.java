/*
 * Copies a changed checkbox value to the image loader's extractArtwork flag when a loader exists,
 * and always accepts the change.
 */
package com.garsavia.ui.settings;

import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.garsavia.App;

import image.ImageLoader;

public final class ExtractArtworkChangeListener implements OnPreferenceChangeListener {
	
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		ImageLoader il = App.instance.imageLoader;
		if (il != null) {
			il.extractArtwork = (Boolean) newValue;
		}
		return true;
	}
}
