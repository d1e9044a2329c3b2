// Stand-in for Google Cast's CastOptions (com.google.android.gms:play-services-cast-framework): the
// builder that the app's OptionsProvider fills; the stand-in device needs none of its values.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {
	public static final class Builder {
		public Builder setReceiverApplicationId(String receiverApplicationId) {
			return this;
		}

		public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
			return this;
		}

		public CastOptions build() {
			return new CastOptions();
		}
	}
}
