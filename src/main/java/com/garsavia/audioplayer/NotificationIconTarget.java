/*
 * Picasso target for notification artwork. A loaded bitmap becomes the large icon of the builder
 * it was given, and an ArtworkAvailableEvent is posted on the app event bus. Preparation and
 * failure do nothing, so the notification then has no large icon.
 */
package com.garsavia.audioplayer;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.app.NotificationCompat;

import com.garsavia.App;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public final class NotificationIconTarget implements Target {
	private final NotificationCompat.Builder builder;

	public NotificationIconTarget(NotificationCompat.Builder builder) {
		this.builder = builder;
	}

	@Override public void onPrepareLoad(Drawable placeHolderDrawable) {

	}

	@Override public void onBitmapFailed(Drawable errorDrawable) {

	}

	@Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		builder.setLargeIcon(bitmap);
		App.instance.eventBus.post(new AudioPlayerService.ArtworkAvailableEvent());
	}
}
