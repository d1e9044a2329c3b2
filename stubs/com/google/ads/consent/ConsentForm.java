// Stand-in for the ads consent SDK's ConsentForm (com.google.android.ads.consent:consent-library):
// load() fetches nothing; show() tells the listener that the form opened.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
	private final ConsentFormListener listener;

	private ConsentForm(ConsentFormListener listener) {
		this.listener = listener;
	}

	public void load() {
	}

	public void show() {
		if (listener != null) {
			listener.onConsentFormOpened();
		}
	}

	public static class Builder {
		private ConsentFormListener listener;

		public Builder(Context context, URL privacyPolicyUrl) {
		}

		public Builder withListener(ConsentFormListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption() {
			return this;
		}

		public Builder withNonPersonalizedAdsOption() {
			return this;
		}

		public ConsentForm build() {
			return new ConsentForm(listener);
		}
	}
}
