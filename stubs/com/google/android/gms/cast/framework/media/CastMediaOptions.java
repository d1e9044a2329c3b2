// Stand-in for Google Cast's CastMediaOptions (com.google.android.gms:play-services-cast-framework):
// the builder that the app's OptionsProvider fills; the stand-in device needs none of its values.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
	public static final class Builder {
		public Builder setNotificationOptions(NotificationOptions notificationOptions) {
			return this;
		}

		public Builder setExpandedControllerActivityClassName(String className) {
			return this;
		}

		public CastMediaOptions build() {
			return new CastMediaOptions();
		}
	}
}
