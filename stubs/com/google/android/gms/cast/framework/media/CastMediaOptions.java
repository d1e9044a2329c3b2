// Stand-in for Google Cast's CastMediaOptions (com.google.android.gms:play-services-cast-framework):
// the media notification's options and the expanded controller activity.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
	private NotificationOptions notificationOptions;
	private String expandedControllerActivityClassName;

	public NotificationOptions getNotificationOptions() {
		return notificationOptions;
	}

	public String getExpandedControllerActivityClassName() {
		return expandedControllerActivityClassName;
	}

	public static final class Builder {
		private final CastMediaOptions options = new CastMediaOptions();

		public Builder setNotificationOptions(NotificationOptions notificationOptions) {
			options.notificationOptions = notificationOptions;
			return this;
		}

		public Builder setExpandedControllerActivityClassName(String className) {
			options.expandedControllerActivityClassName = className;
			return this;
		}

		public CastMediaOptions build() {
			return options;
		}
	}
}
