// Stand-in for the ads consent SDK's ConsentInformation
// (com.google.android.ads.consent:consent-library): a user who has not consented, with the
// request located outside the EEA.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
	private static ConsentInformation instance;

	public ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
	public boolean requestLocationInEeaOrUnknown = false;

	public static synchronized ConsentInformation getInstance(Context context) {
		if (instance == null) {
			instance = new ConsentInformation();
		}
		return instance;
	}

	public boolean isRequestLocationInEeaOrUnknown() {
		return requestLocationInEeaOrUnknown;
	}

	/** Forgets the stored consent. */
	public void reset() {
		consentStatus = ConsentStatus.UNKNOWN;
	}
}
