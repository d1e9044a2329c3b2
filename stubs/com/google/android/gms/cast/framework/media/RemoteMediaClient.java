// Stand-in for Google Cast's RemoteMediaClient (com.google.android.gms:play-services-cast-framework):
// controls the media of a stand-in session. A load on a connected session is kept (the MediaInfo
// with its custom data and autoplay) for a test to read, and the listeners hear the
// request and the new status, as when a receiver takes the media.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
	/** Status code of a request that could not be sent because the session is not connected. */
	private static final int NOT_CONNECTED = 2000;

	private final CastSession session;
	private final List<Listener> listeners = new ArrayList<>();
	private MediaInfo mediaInfo;
	private boolean playing;

	public RemoteMediaClient(CastSession session) {
		this.session = session;
	}

	public interface Listener {
		void onStatusUpdated();

		void onMetadataUpdated();

		void onQueueStatusUpdated();

		void onPreloadStatusUpdated();

		void onSendingRemoteMediaRequest();

		void onAdBreakStatusUpdated();
	}

	public interface MediaChannelResult extends Result {
		JSONObject getCustomData();
	}

	public synchronized void addListener(Listener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public synchronized void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
		return load(mediaInfo, autoplay, playPosition, null);
	}

	public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, boolean autoplay, long playPosition,
			JSONObject customData) {
		if (!session.isConnected()) {
			return new PendingResult<MediaChannelResult>(new LoadResult(new Status(NOT_CONNECTED)));
		}
		for (Listener listener : listeners()) {
			listener.onSendingRemoteMediaRequest();
		}
		synchronized (this) {
			this.mediaInfo = mediaInfo;
			playing = autoplay;
		}
		for (Listener listener : listeners()) {
			listener.onMetadataUpdated();
		}
		for (Listener listener : listeners()) {
			listener.onStatusUpdated();
		}
		return new PendingResult<MediaChannelResult>(new LoadResult(new Status(0)));
	}

	/** The media last loaded, or null before any load. */
	public synchronized MediaInfo getMediaInfo() {
		return mediaInfo;
	}

	public synchronized boolean isPlaying() {
		return mediaInfo != null && playing;
	}

	/** Pauses the loaded media when it plays, and plays it otherwise. */
	public void togglePlayback() {
		synchronized (this) {
			if (mediaInfo == null || !session.isConnected()) {
				return;
			}
			playing = !playing;
		}
		for (Listener listener : listeners()) {
			listener.onStatusUpdated();
		}
	}

	private synchronized List<Listener> listeners() {
		return new ArrayList<>(listeners);
	}

	private static final class LoadResult implements MediaChannelResult {
		private final Status status;

		LoadResult(Status status) {
			this.status = status;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		@Override
		public JSONObject getCustomData() {
			// The stand-in receiver answers with no custom data.
			return null;
		}
	}
}
