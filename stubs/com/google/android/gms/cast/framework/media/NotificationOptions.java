// Stand-in for Google Cast's NotificationOptions (com.google.android.gms:play-services-cast-framework):
// the activity that the media notification opens.
package com.google.android.gms.cast.framework.media;

public class NotificationOptions {
	private String targetActivityClassName;

	public String getTargetActivityClassName() {
		return targetActivityClassName;
	}

	public static final class Builder {
		private final NotificationOptions options = new NotificationOptions();

		public Builder setTargetActivityClassName(String targetActivityClassName) {
			options.targetActivityClassName = targetActivityClassName;
			return this;
		}

		public NotificationOptions build() {
			return options;
		}
	}
}
