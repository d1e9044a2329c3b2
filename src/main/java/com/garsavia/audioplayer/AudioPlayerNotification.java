/*
 * Builds the media-style playback notification with previous, play/pause and next buttons. The
 * constructor creates a silent channel on API 26 and later, plus three broadcast PendingIntents
 * that send media key events to RemoteControlReceiver. buildNotification creates and stores a
 * builder for an episode, starts loading its artwork and then calls buildActions. buildActions can
 * be called again on the stored builder to swap play and pause without rebuilding the rest.
 * Artwork arrives later through NotificationIconTarget, which writes into that same builder.
 */
package com.garsavia.audioplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.ui.audio.AudioPlayerActivity;
import com.squareup.picasso.RequestCreator;

import app.content.Episode2;

import app.util3.AppUtils;

import image.ImageLoader;

public final class AudioPlayerNotification {
	public final Context context;
	public final ImageLoader imageLoader;
	public final MediaSessionCompat.Token sessionToken;
	public final PendingIntent previousIntent;
	public final PendingIntent playPauseIntent;
	public final PendingIntent nextIntent;
	/**
	 * Set by buildNotification and read by buildActions, so buildActions must not run before the
	 * first buildNotification call.
	 */
	public NotificationCompat.Builder notificationBuilder;
	/** Held here because Picasso keeps only a weak reference to a target. */
	public NotificationIconTarget iconTarget;

	/**
	 * Stays null below API 26, where no channel is created.
	 */
	public String channelId = null;

	public AudioPlayerNotification(Context context, MediaSessionCompat.Token sessionToken) {
		this.context = context;
		this.sessionToken = sessionToken;
		imageLoader = App.instance.imageLoader;

		// The channel has no sound, lights or vibration, so repeated updates of the playback
		// notification stay quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = "audio_player_notifications";
			CharSequence name = context.getString(R.string.audio_player);
			String description = context.getString(R.string.audio_player);
			final NotificationChannel channel =
					new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(description);
			channel.setSound(null, null);
			channel.enableLights(false);
			channel.enableVibration(false);
			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}

		// Each button intent names RemoteControlReceiver explicitly and carries an ACTION_DOWN
		// media key event as EXTRA_KEY_EVENT.
		final ComponentName remoteReceiver = new ComponentName(context.getPackageName(),
				RemoteControlReceiver.class.getName());

		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setComponent(remoteReceiver);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		// The key code doubles as the request code. The three intents differ only in their extras,
		// which PendingIntent matching ignores. With equal request codes they would collapse into
		// one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its key event.
		previousIntent = PendingIntent.getBroadcast(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS, intent, AppUtils.pendingIntentFlags| PendingIntent.FLAG_UPDATE_CURRENT);

		intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setComponent(remoteReceiver);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		playPauseIntent = PendingIntent.getBroadcast(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, intent, AppUtils.pendingIntentFlags| PendingIntent.FLAG_UPDATE_CURRENT);

		intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setComponent(remoteReceiver);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		nextIntent = PendingIntent.getBroadcast(context, KeyEvent.KEYCODE_MEDIA_NEXT, intent, AppUtils.pendingIntentFlags| PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public Notification buildNotification(Episode2 episode, boolean isPlaying) {
		// CLEAR_TOP with SINGLE_TOP brings an existing AudioPlayerActivity forward instead of
		// stacking a new one on tap.
		Intent expandIntent = new Intent(context, AudioPlayerActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent expandPendingIntent = PendingIntent.getActivity(context, 0, expandIntent, AppUtils.pendingIntentFlags);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setContentIntent(expandPendingIntent);
		builder.setSmallIcon(R.drawable.ic_stat_music_player);

		String title = episode.title;
		String text;
		// A live stream shows a fixed label. Otherwise each newline in the display title becomes "
		// - ", so "Show\nPart 2" reads "Show - Part 2". An empty display title becomes null, so no
		// text line is shown.
		if (episode.live) {
			text = context.getString(R.string.live_stream);
		} else {
			text = episode.getDisplayTitle();
			if (text.equals(""))
				text = null;
			else
				text = text.replace("\n", " - ");
		}
		builder.setContentTitle(title);
		builder.setContentText(text);

		// The target replaces any earlier one in iconTarget. On success it sets the large icon on
		// this same builder.
		if (episode.thumbnailUrl != null) {
			iconTarget = new NotificationIconTarget(builder);
			RequestCreator request = imageLoader.loadTrack(episode);
			request.into(iconTarget);
		}

		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);

		// Stored before buildActions, which reads the builder from this field.
		notificationBuilder = builder;
		return buildActions(isPlaying);
	}

	public Notification buildActions(boolean isPlaying) {
		// Clearing first stops repeated calls from piling up buttons. The order previous,
		// play/pause, next gives the action indices 0, 1 and 2.
		notificationBuilder.clearActions();
		notificationBuilder.addAction(R.drawable.ic_action_previous,
				context.getString(R.string.previous), previousIntent);
		// While playing the middle button shows pause, otherwise play. Both send the same
		// play/pause key event.
		if (isPlaying) {
			notificationBuilder.addAction(R.drawable.ic_action_pause, context.getString(R.string.pause), playPauseIntent);
		} else {
			notificationBuilder.addAction(R.drawable.ic_action_play, context.getString(R.string.play), playPauseIntent);
		}
		notificationBuilder.addAction(R.drawable.ic_action_next, context.getString(R.string.next), nextIntent);

		MediaStyle style = new MediaStyle();
		style.setMediaSession(sessionToken);
		// Puts all three buttons in the collapsed view.
		style.setShowActionsInCompactView(0, 1, 2);
		notificationBuilder.setStyle(style);

		return notificationBuilder.build();
	}
}
