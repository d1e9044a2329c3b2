// Stand-in for Google Cast's CastOptions (com.google.android.gms:play-services-cast-framework): the
// receiver application id and the media options given by the app's OptionsProvider.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {
	private String receiverApplicationId;
	private CastMediaOptions castMediaOptions;

	public String getReceiverApplicationId() {
		return receiverApplicationId;
	}

	public CastMediaOptions getCastMediaOptions() {
		return castMediaOptions;
	}

	public static final class Builder {
		private final CastOptions options = new CastOptions();

		public Builder setReceiverApplicationId(String receiverApplicationId) {
			options.receiverApplicationId = receiverApplicationId;
			return this;
		}

		public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
			options.castMediaOptions = castMediaOptions;
			return this;
		}

		public CastOptions build() {
			return options;
		}
	}
}
