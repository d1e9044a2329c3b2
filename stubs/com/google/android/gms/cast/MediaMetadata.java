// Stand-in for Google Cast's MediaMetadata (com.google.android.gms:play-services-cast): the media
// type and string fields by key of loaded media.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

public class MediaMetadata {
	public static final int MEDIA_TYPE_GENERIC = 0;
	public static final int MEDIA_TYPE_MOVIE = 1;
	public static final int MEDIA_TYPE_TV_SHOW = 2;

	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
	public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

	private final int mediaType;
	private final Bundle fields = new Bundle();

	public MediaMetadata(int mediaType) {
		this.mediaType = mediaType;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void putString(String key, String value) {
		fields.putString(key, value);
	}

	public String getString(String key) {
		return fields.getString(key);
	}

	/**
	 * This stub keeps nothing, whereas Cast's MediaMetadata adds the image to its list of images.
	 */
	public void addImage(WebImage image) {
	}
}
