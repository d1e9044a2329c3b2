package com.garsavia.videoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.garsavia.ui.video.VideoPlayerActivity;

import app.util3.AppUtils;

/**
 * Wraps VideoView so that transcoded streams are restarted from the server at an offset in
 * seconds, while other streams seek locally. Reported positions add that start offset back in.
 */
public class ServiioVideoView extends VideoView implements MediaPlayer.OnPreparedListener {

	public static enum PlaybackState {
		IDLE, PREPARING, PLAYING, PAUSED, SEEKING
	}

	public MediaPlayer.OnPreparedListener preparedListener;

	// Listener notified when the buffering status changes
	public static interface BufferingStatusListener {
		void onBufferingStatusChanged(boolean isBuffering);
	}

	public BufferingStatusListener bufferingStatusListener;
	public boolean hls = false;
	public AppUtils.Counters positionSamples = new AppUtils.Counters();
	public boolean buffering;
	public boolean transcoded = true;
	public String videoUrl;
	public Uri videoUri;
	public String mimeType;

	// Position the stream was started at, in seconds
	public int startOffset = 0;
	public PlaybackState state;

	public boolean prepared = false;

	public ServiioVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registers with super directly because this class's own setOnPreparedListener only stores
		// the caller's listener. onPrepared forwards to that stored listener.
		super.setOnPreparedListener(this);
	}

	private void setBufferingStatus(boolean isNowBuffering) {
		buffering = isNowBuffering;
		if (bufferingStatusListener != null)
			bufferingStatusListener.onBufferingStatusChanged(isNowBuffering);
	}

	/**
	 * Start video at position, specified in seconds
	 */
	public final void startAt(int offset, boolean forceSeek) {
		// Unless forced, a start or seek does nothing while no source is loaded or preparation is
		// still running.
		if (!forceSeek && (state == PlaybackState.IDLE || state == PlaybackState.PREPARING)) {
			return;
		}

		if (transcoded) {
			state = PlaybackState.PREPARING;
			startOffset = offset;
			// A transcoded stream is reloaded with the offset appended as a query parameter. For
			// example, offset 90 gives "...&start=90". This uses super because this class's
			// setVideoURI throws.
			super.setVideoURI(Uri.parse(videoUrl + "&start=" + startOffset));
			this.requestFocus();
			super.start();
		} else {
			// VideoView seeks in milliseconds, so offset 12 becomes 12000.
			super.seekTo(offset * 1000);
			super.start();
			state = PlaybackState.PLAYING;
		}
	}

	/*
	 * Set the video source and its MIME type without starting playback
	 */
	public final void setVideo(Uri uri, String mimeType,
			boolean transcoded) {
		prepared = false;
		startOffset = 0;
		setBufferingStatus(true);
		state = PlaybackState.PREPARING;
		this.transcoded = transcoded;
		videoUri = uri;
		videoUrl = videoUri.toString();
		this.mimeType = mimeType;
		super.setVideoURI(videoUri);
	}

	/*
	 * Set the video and start it at the given position in seconds, for both
	 * transcoded and other streams
	 */
	public final void setVideoAndSeek(Uri uri, boolean transcoded,
			int seekPosition) {
		prepared = false;
		startOffset = 0;
		setBufferingStatus(true);
		state = PlaybackState.PREPARING;
		videoUri = uri;
		videoUrl = videoUri.toString();
		this.transcoded = transcoded;

		// For transcoded streams, startAt loads the URI itself with the start parameter.
		if (!transcoded) {
			super.setVideoURI(videoUri);
			requestFocus();
		}

		// Forced, because the PREPARING state set above would otherwise make startAt return early.
		startAt(seekPosition, true);
	}

	/**
	 * Set listener for video buffering status
	 */
	public void setOnBufferingStatusChangedListener(BufferingStatusListener bufferingListener) {
		this.bufferingStatusListener = bufferingListener;
	}

	// Override from super
	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		preparedListener = l;
	}

	@Override
	public final void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {
				state = PlaybackState.PLAYING;
			}
		});

		mp.setOnBufferingUpdateListener(new BufferingUpdateListener());
		mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					buffering = true;
					if (bufferingStatusListener != null) {
						bufferingStatusListener.onBufferingStatusChanged(true);
					}
					return false;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
					buffering = false;
					if (bufferingStatusListener != null) {
						bufferingStatusListener.onBufferingStatusChanged(false);
					}
					return false;
				default:
					return false;
				}
			}
		});

		state = PlaybackState.PLAYING;
		buffering = false;

		if (preparedListener != null) {
			preparedListener.onPrepared(mp);
		}

		/**
		 * Start content status polling
		 */
		hls = "application/vnd.apple.mpegurl".equals(mimeType);
		// Polling runs only for transcoded HLS. Existing callbacks are removed first so a repeated
		// prepare does not start a second poller.
		if (transcoded && hls) {
			handler.removeCallbacks(bufferPoller);
			handler.postDelayed(bufferPoller, 100);
		}

	}

	public Handler handler = new Handler();

	public Runnable bufferPoller = new Runnable() {
		@Override
		public void run() {
			switch (state) {
			case IDLE:
			case PAUSED:
				if (buffering) {
					setBufferingStatus(false);
				}
				break;
			case PREPARING:
				if (!buffering) {
					setBufferingStatus(true);
				}
				// fall through
			case PLAYING:
				// Ring buffer of the last five positions; unchanged positions mean buffering
				positionSamples.values[positionSamples.count++] = ServiioVideoView.this.getCurrentPosition();
				positionSamples.count %= 5;
				boolean same = true;
				for (int i = 1; i < 5; i++) {
					if (positionSamples.values[i] != positionSamples.values[0]) {
						same = false;
						break;
					}
				}
				if (same) {
					if (!buffering) {
						setBufferingStatus(true);
					}
				} else {
					if (buffering) {
						setBufferingStatus(false);
					}
				}
				break;
			default:
				break;
			}
			// Reposts itself until stopPlayback removes it.
			handler.postDelayed(bufferPoller, 100);

		}
	};

	@Override
	public final void pause() {
		if (state != PlaybackState.IDLE && state != PlaybackState.PREPARING) {
			state = PlaybackState.PAUSED;
			super.pause();
		}
	}

	@Override
	public final void start() {
		if (state == PlaybackState.IDLE || state == PlaybackState.PAUSED) {
			state = PlaybackState.PLAYING;
		}
		super.start();
	}

	@Override
	public void setVideoPath(String path) {
		throw new UnsupportedOperationException(
				"Use 'setVideo(String path, boolean live, boolean transcoded)'");
	}

	@Override
	public void setVideoURI(Uri uri) {
		throw new UnsupportedOperationException(
				"Use 'setVideo(Uri uri, boolean live, boolean transcoded)'");
	}

	@Override
	public final void stopPlayback() {
		state = PlaybackState.IDLE;
		handler.removeCallbacks(bufferPoller);
		super.stopPlayback();
	}

	@Override
	public int getCurrentPosition() {
		// A restarted transcoded stream reports positions from zero. With startOffset 90 and 5000 ms
		// played, this returns 95000.
		return startOffset * 1000 + super.getCurrentPosition();
	}

	@Override
	public final void seekTo(int pos) {
		// pos is in milliseconds, as VideoView's; startAt takes whole seconds.
		startAt(pos / 1000, false);
	}

	public PlaybackState getState() {
		return state;
	}

	public int getCurrentPositionInSeconds() {
		// Integer division truncates, so 5999 ms adds 5 seconds.
		return startOffset + super.getCurrentPosition() / 1000;
	}
}
