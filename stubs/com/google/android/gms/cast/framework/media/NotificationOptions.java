// Stand-in for Google Cast's NotificationOptions (com.google.android.gms:play-services-cast-framework):
// the builder that the app's OptionsProvider fills; the stand-in device shows no notification.
package com.google.android.gms.cast.framework.media;

public class NotificationOptions {
	public static final class Builder {
		public Builder setTargetActivityClassName(String targetActivityClassName) {
			return this;
		}

		public NotificationOptions build() {
			return new NotificationOptions();
		}
	}
}
