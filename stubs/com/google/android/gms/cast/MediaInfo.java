// Stand-in for Google Cast's MediaInfo (com.google.android.gms:play-services-cast): the media a
// sender loads on a receiver, with its content id (the URL), metadata and custom data.
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaInfo {
	public static final int STREAM_TYPE_BUFFERED = 1;
	public static final int STREAM_TYPE_LIVE = 2;

	private final String contentId;
	private MediaMetadata metadata;
	private JSONObject customData;

	MediaInfo(String contentId) {
		this.contentId = contentId;
	}

	public String getContentId() {
		return contentId;
	}

	public MediaMetadata getMetadata() {
		return metadata;
	}

	public JSONObject getCustomData() {
		return customData;
	}

	public static class Builder {
		private final MediaInfo info;

		public Builder(String contentId) {
			info = new MediaInfo(contentId);
		}

		public Builder setContentType(String contentType) {
			return this;
		}

		public Builder setStreamType(int streamType) {
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata) {
			info.metadata = metadata;
			return this;
		}

		public Builder setCustomData(JSONObject customData) {
			info.customData = customData;
			return this;
		}

		public MediaInfo build() {
			return info;
		}
	}
}
