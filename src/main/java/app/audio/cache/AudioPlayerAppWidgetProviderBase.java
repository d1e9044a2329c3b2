/*
 * Renders the home-screen audio player widget from the shared playback queue and the player
 * service state, and wires up its buttons. updateWidget takes one of three paths: a placeholder
 * when there is nothing to play, a status update that swaps only the play/pause icon and its
 * handler, or a full update with title, text, thumbnail and every click target. Each path ends in
 * setupClickIntents and then pushUpdate. Subclasses supply the layout and say whether it shows a
 * thumbnail. Refreshes arrive through onUpdate or through a custom broadcast handled in onReceive.
 */
package app.audio.cache;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import app.content.Episode2;
import app.util3.AppUtils;
import artwork.AppWidgetTarget;
import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.audioplayer.AudioPlayerService;
import com.garsavia.audioplayer.RemoteControlReceiver;
import com.garsavia.ui.BrowseCDSActivity;
import com.garsavia.ui.audio.AudioPlayerActivity;
import image.ImageLoader;

public abstract class AudioPlayerAppWidgetProviderBase extends AppWidgetProvider {
	/**
	 * Layout inflated into every RemoteViews built here; it must contain the view ids that the
	 * methods below set.
	 */
	public abstract int getLayoutId();

	/**
	 * appWidgetIds may be null. The status and full paths then look up every placed widget of this
	 * provider, while the empty path passes null on to pushUpdate, which then updates by component
	 * name.
	 */
	public final void updateWidget(Context context, int[] appWidgetIds, boolean statusUpdateOnly) {
		PlaybackQueue queue = App.instance.getPlaybackQueue();
		// A non-empty queue can still have no current track, because getCurrentTrack returns null
		// when the index is out of range.
		if (queue.getSize() == 0 || queue.getCurrentTrack() == null) {
			RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
            views.setViewVisibility(R.id.title, View.GONE);
            views.setTextViewText(R.id.text, context.getText(R.string.empty_playlist));
			views.setImageViewResource(R.id.imageViewPlayPause, R.drawable.ic_action_play);
			if(showsThumbnail()) {
				ImageLoader imageLoader = App.instance.imageLoader;
				// Cancels any pending thumbnail load so it cannot land on the widget after the
				// transparent image is set.
				if(imageLoader != null && imageLoader.widgetTarget != null) {
					imageLoader.picasso.cancelRequest(imageLoader.widgetTarget);
				}
				views.setImageViewResource(R.id.image, android.R.color.transparent);
			}
			// The full set of click targets is wired here: with an empty queue the text and image
			// open the browse screen, and the media buttons are cleared.
			setupClickIntents(context, views, false);
			pushUpdate(context, appWidgetIds, views, false);
			return;
		}
		if(appWidgetIds == null) {
			AppWidgetManager m = AppWidgetManager.getInstance(context);
			appWidgetIds = m.getAppWidgetIds(
					new ComponentName(context, getClass()));
		}
		int layoutId = getLayoutId();
		// Changes only the play/pause icon and its intent. pushUpdate applies this as a partial
		// update, so the title, text and thumbnail already shown stay.
		if(statusUpdateOnly) {
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
			views.setImageViewResource(R.id.imageViewPlayPause,
					AudioPlayerService.isPlaying() ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
			setupClickIntents(context, views, true);
			pushUpdate(context, appWidgetIds, views, true);
			return;
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		Episode2 currentTrack = App.instance.getPlaybackQueue().getCurrentTrack();
		views.setViewVisibility(R.id.title, View.VISIBLE);
		views.setTextViewText(R.id.title, currentTrack.title);
		// Display title lines are joined onto one line, so "Album\nTrack" shows as "Album -
		// Track".
		views.setTextViewText(R.id.text, currentTrack.getDisplayTitle().replace("\n", " - "));
		if(showsThumbnail()) {
			ImageLoader imageLoader = App.instance.imageLoader;
			if(currentTrack.thumbnailUrl != null) {
				// The thumbnail goes into its own views object bound to the same ids, so views is
				// pushed below without waiting for the image.
				RemoteViews thumbnailViews = new RemoteViews(context.getPackageName(), layoutId);
				// Only one widget thumbnail load is tracked. Cancelling the previous one stops an
				// older track's image from arriving after this one, and the new target is stored
				// so the next update can cancel it.
				if(imageLoader.widgetTarget != null) {
					imageLoader.picasso.cancelRequest(imageLoader.widgetTarget);
				}
				imageLoader.widgetTarget = new AppWidgetTarget(thumbnailViews, appWidgetIds);
				imageLoader.loadTrack(currentTrack).into(imageLoader.widgetTarget);
			} else {
				// With no URL, any pending load is cancelled so it cannot replace the blank
				// placeholder set below.
				if(imageLoader.widgetTarget != null)
					imageLoader.picasso.cancelRequest(imageLoader.widgetTarget);
				views.setImageViewResource(R.id.image, R.drawable.blank_thumbnail_audio);
			}
		}
		views.setImageViewResource(R.id.imageViewPlayPause,
				AudioPlayerService.isPlaying() ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
		setupClickIntents(context, views, statusUpdateOnly);
		pushUpdate(context, appWidgetIds, views, false);
	}

	/**
	 * Media buttons send an ACTION_MEDIA_BUTTON broadcast carrying a key-down event straight to
	 * RemoteControlReceiver; the image and text area open an activity.
	 */
	public static void setupClickIntents(Context context, RemoteViews views, boolean statusUpdateOnly) {
		ComponentName comp = new ComponentName(context.getPackageName(), RemoteControlReceiver.class.getName());
		// With an empty queue, each media button gets a null intent, which removes any handler
		// left from an earlier update.
		boolean validState = App.instance.getPlaybackQueue().getSize() > 0;

		if(validState) {
            Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonIntent.setComponent(comp);
            buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            // Each media broadcast uses its key code as its request code. The three intents differ
            // only in extras, which PendingIntent matching ignores, so equal codes would collapse
            // them into one and FLAG_UPDATE_CURRENT would overwrite its key event.
            views.setOnClickPendingIntent(R.id.imageViewPlayPause,
                    PendingIntent.getBroadcast(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, buttonIntent, AppUtils.pendingIntentFlags | PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            views.setOnClickPendingIntent(R.id.imageViewPlayPause, null);
        }

		// A partial update keeps the earlier handlers, so only play/pause needs refreshing here.
		if(statusUpdateOnly) return;

		// Opens the player when tracks are queued and the browse screen otherwise; CLEAR_TOP
		// brings an existing instance forward by finishing the activities above it.
		Class<? extends Activity> activityToLaunch = validState ? AudioPlayerActivity.class : BrowseCDSActivity.class;
		Intent intent = new Intent(context, activityToLaunch);
		intent.putExtra("startedFromAudioPlayerWidget", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int flags = AppUtils.pendingIntentFlags | PendingIntent.FLAG_UPDATE_CURRENT;
		// Request codes 1 and 2 keep the two activity PendingIntents distinct.
		views.setOnClickPendingIntent(R.id.image, PendingIntent.getActivity(context, 1, intent, flags));
		views.setOnClickPendingIntent(R.id.layoutText, PendingIntent.getActivity(context, 2, intent, flags));

        if(validState) {
            Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonIntent.setComponent(comp);
            buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
            views.setOnClickPendingIntent(R.id.imageViewNext,
                    PendingIntent.getBroadcast(context, KeyEvent.KEYCODE_MEDIA_NEXT, buttonIntent, flags));
        } else {
            views.setOnClickPendingIntent(R.id.imageViewNext, null);
        }

        if(validState) {
            Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonIntent.setComponent(comp);
            buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
            views.setOnClickPendingIntent(R.id.imageViewPrevious,
                    PendingIntent.getBroadcast(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS, buttonIntent, flags));
        } else {
            views.setOnClickPendingIntent(R.id.imageViewPrevious, null);
        }
	}

    /**
     * Partial updates go to each id in turn and need a non-null array. Full updates replace the
     * whole layout, either for the listed ids or, when ids are null, for every widget of this
     * provider class.
     */
    public final void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views, boolean statusUpdateOnly) {
        AppWidgetManager am = AppWidgetManager.getInstance(context);
        if(statusUpdateOnly) {
            for (int id : appWidgetIds) {
                am.partiallyUpdateAppWidget(id, views);
            }
        } else if (appWidgetIds != null) {
            am.updateAppWidget(appWidgetIds, views);
        } else {
            ComponentName name = new ComponentName(context, getClass());
            am.updateAppWidget(name, views);
        }
    }

	@Override
	public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidget(context, appWidgetIds, false);
	}

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Custom refresh broadcast; its statusUpdateOnly extra selects the partial path. Any other
        // action goes to AppWidgetProvider, which dispatches it to onUpdate and the other
        // callbacks.
        if("com.garsavia.audioplayer.AudioPlayerAppWidgetProviderBase.UPDATE_WIDGET".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
            boolean statusUpdateOnly = intent.getBooleanExtra("statusUpdateOnly", false);

            int[] appWidgetIds2 = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass()));
            // Skips the work when no widget of this provider is placed.
            boolean widgetExists = appWidgetIds2.length > 0;
            if (widgetExists) {
                updateWidget(context, appWidgetIds, statusUpdateOnly);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * When false, the widget never starts or cancels image loads and never sets R.id.image.
     */
    public abstract boolean showsThumbnail();
}
