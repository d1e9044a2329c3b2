// Stand-in for the ads consent SDK's ConsentForm (com.google.android.ads.consent:consent-library):
// load() fetches nothing, so no form is loaded or shown until a call says so.
package com.google.ads.consent;

import android.content.Context;

import java.net.URL;

public class ConsentForm {
	public final Context context;
	public final URL privacyPolicyUrl;
	public final ConsentFormListener listener;
	public final boolean personalizedAdsOption;
	public final boolean nonPersonalizedAdsOption;
	public boolean loadRequested;
	public boolean showing;

	private ConsentForm(Builder builder) {
		this.context = builder.context;
		this.privacyPolicyUrl = builder.privacyPolicyUrl;
		this.listener = builder.listener;
		this.personalizedAdsOption = builder.personalizedAdsOption;
		this.nonPersonalizedAdsOption = builder.nonPersonalizedAdsOption;
	}

	public void load() {
		loadRequested = true;
	}

	public void show() {
		showing = true;
		if (listener != null) {
			listener.onConsentFormOpened();
		}
	}

	public static class Builder {
		private final Context context;
		private final URL privacyPolicyUrl;
		private ConsentFormListener listener;
		private boolean personalizedAdsOption;
		private boolean nonPersonalizedAdsOption;

		public Builder(Context context, URL privacyPolicyUrl) {
			this.context = context;
			this.privacyPolicyUrl = privacyPolicyUrl;
		}

		public Builder withListener(ConsentFormListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption() {
			personalizedAdsOption = true;
			return this;
		}

		public Builder withNonPersonalizedAdsOption() {
			nonPersonalizedAdsOption = true;
			return this;
		}

		public ConsentForm build() {
			return new ConsentForm(this);
		}
	}
}
