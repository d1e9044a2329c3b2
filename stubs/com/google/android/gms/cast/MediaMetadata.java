// Stand-in for Google Cast's MediaMetadata (com.google.android.gms:play-services-cast): the media
// type, string fields by key and the images of loaded media.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

public class MediaMetadata {
	public static final int MEDIA_TYPE_GENERIC = 0;
	public static final int MEDIA_TYPE_MOVIE = 1;
	public static final int MEDIA_TYPE_TV_SHOW = 2;
	public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
	public static final int MEDIA_TYPE_PHOTO = 4;

	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
	public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

	private final int mediaType;
	private final Bundle fields = new Bundle();
	private final List<WebImage> images = new ArrayList<>();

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

	public void addImage(WebImage image) {
		images.add(image);
	}

	public List<WebImage> getImages() {
		return images;
	}
}
