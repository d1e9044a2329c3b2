package app.audio.cache;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garsavia.App;
import com.garsavia.audioplayer.AudioPlayerService;

import app.content.ContentUrl;
import app.content.Episode2;
import app.content.Quality;
import app.util3.AppUtils;

import java.io.File;
import java.io.FileInputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Wraps one MediaPlayer for one track. state is 2 while preparing, 4 while playing, 7 while
 * seeking and 8 when completed.
 */
public final class AudioPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {
	public MediaPlayer player;
	public Integer seek;
	public AudioStreamProxy proxy;
	/** The state of the MediaPlayer. Start in the Initialised state. */
	public int state = 1;
	/** The percent-complete amount of the current file to play. */
	public int bufferPercent = 0;
	public boolean canSeek = false;
	/**
	 * 8 marks an SSL peer verification failure, the same code AudioDownloadTask uses.
	 */
	public int errorCode = 2;
	/** One of the stream types 1-6, see StreamTypes. */
	public int sourceType = 1;
	/** Used to record the the track is being prepared only and should not actually start playing. */
	public boolean prepareOnly = false;
	/** Prepare has finished. */
	public boolean prepared = false;
	/** The parent service. */
	public AudioPlayerService service;
	/** Current track. */
	public Episode2 track;
	/** Stream parameters, such as the audio URL. */
	public ContentUrl streamInfo;
	/**
	 * Fixed at construction. Permission granted later has no effect on this player.
	 */
	public final boolean cacheEnabled;

	public SharedPreferences preferences;



	// Constructor -------------------------------------------------------------------------------

	public AudioPlayer(AudioPlayerService service, Episode2 track, boolean prepareOnly) {
		this.service = service;

		if (track == null) {
			throw new IllegalArgumentException(
					"[AudioPlayer] Track cannot be null");
		}
		
		this.track = track;
		streamInfo = this.track.findSource(Quality.ORIGINAL, true);
		if (streamInfo.transcoded) {
			// -1 marks a live stream, which has no buffer percentage.
			this.bufferPercent = -1;
		}

		this.prepareOnly = prepareOnly;
		cacheEnabled = AppUtils.hasStoragePermission(service);
		preferences = PreferenceManager.getDefaultSharedPreferences(this.service);
	}

	// Public methods ----------------------------------------------------------------------------

	public final void releasePlayer() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		// Resets state and source type even when no MediaPlayer exists.
		this.state = 1;
		this.sourceType = 1;
	}

	public final synchronized void kill() {
		// Completed players and prepare-only players do not broadcast state 3.
		if (this.state != 8 && !this.prepareOnly) {
			ScrobbleBroadcaster.broadcastPlayState(track, 3);
		}
		this.releasePlayer();
		if (this.proxy != null) {
			proxy.running = false;
			this.proxy = null;
		}
		// track and streamInfo are null after this, so the player cannot be prepared again.
		this.service = null;
		this.track = null;
		this.streamInfo = null;
		this.preferences = null;
	}

	/** Always reloads, not resumes. */
	public final synchronized boolean prepare(Integer seekPosition, boolean isRetry) {
		// Reuses the existing MediaPlayer and only creates one after a release.
		if (player == null) {
			createPlayer();
		}

		this.errorCode = 2;
		this.state = 2;
		this.sourceType = 1;
		this.canSeek = false;

		// A retry skips the cache unless the track has been cached completely.
		boolean skipCache = false;
		if (isRetry) {
			// Returns null unless the track is fully cached. When it is cached, any leftover
			// partial file is deleted.
			File file = CacheFiles.getCachedFile(track, true, true);
			skipCache = file == null || !file.exists();
		}

		// duration is in seconds (see seekTo), so 900 means tracks up to 15 minutes are cached
		// regardless of the long-track preference.
		if (cacheEnabled && !track.live && preferences.getBoolean("audioPlayerCacheEnabled", true)
			&& (streamInfo.transcoded || track.duration <= 900 || preferences.getBoolean("audioPlayerCacheUseForLongTracks", true))
			&& !skipCache
			) {

			File file = CacheFiles.getCachedFile(track, true, true);
			if (file != null && file.exists()) {
				// Play the cached file
				this.sourceType = 4;
				this.bufferPercent = 100;
				this.canSeek = true;
				// Applied in start() once the player is prepared.
				if (seekPosition != null) {
					this.seek = seekPosition;
				}

				try (FileInputStream in = new FileInputStream(file)) {
					this.player.setDataSource(in.getFD());
				} catch (Exception e) {
					Log.w("AudioPlayer", "[prepareAsync] Error setting complete file : " + file, e);
					releasePlayer();
					return false;
				}
				this.player.prepareAsync();

				// Touch
				AppUtils.updateLastModified(file);

				if (!this.prepareOnly) {
					this.service.preloadTrack(this.service.playlist.getNextTrack());
				}
			}
			else {
				// 6 for live sources, 5 otherwise. Both read through the local proxy.
				this.sourceType = streamInfo.transcoded ? 6 : 5;

				service.loadTrack(track, this);

				// Create stream proxy. Data source is localhost
				proxy = new AudioStreamProxy(track);
				// The proxy runs on its own thread. MediaPlayer reads from its localhost URL.
				new Thread(proxy, "AudioStreamProxy:" + proxy.trackId).start();
				String streamURL = proxy.proxyUrl;

				try {
					this.player.setDataSource(streamURL);
				} catch (Exception e) {
					Log.w("AudioPlayer", "[prepareAsync] Error setting stream proxy url : " + streamURL, e);
					releasePlayer();
					return false;
				}
				this.player.prepareAsync();
			}
		}
		else {
			// Stream directly: live or direct play
			this.sourceType = this.track.live
				? 2
				: 3
			;

			// Tracks with live set give source type 2, which cannot be prepared in advance.
			if (prepareOnly && this.sourceType == 2) {
				throw new IllegalArgumentException("Cannot pre-prepare this track as it is a live stream");
			}

			// Only direct, non-live streams can seek.
			if (sourceType == 3 && !this.streamInfo.transcoded) {
				this.canSeek = true;
			}

			String streamURL = App.instance.cdsClient.buildUrl(streamInfo.url);

			if (this.service.wifiConnected) {
				this.service.wifiLock.acquire();
			}
			
			// Set data source or abort.
			try {
				this.player.setDataSource(streamURL);
			} catch (SSLPeerUnverifiedException e) {
				Log.w("AudioPlayer", "[prepareAsync] Error setting stream url : " + streamURL, e);
				errorCode = 8;
				releasePlayer();
				return false;
			} catch (Exception e) {
				Log.w("AudioPlayer", "[prepareAsync] Error setting stream url : " + streamURL, e);
				releasePlayer();
				return false;
			}
			
			this.player.prepareAsync();

			if (!this.prepareOnly) {
				this.service.preloadTrack(this.service.playlist.getNextTrack());
			}
		}
		return true;
	}

	/** @param seconds The position to seek to, in seconds. */
	public final void seekTo(long seconds) {
		if (!canSeek) {
			return;
		}

		int state = this.state;
		if (state != 5 && state != 4) {
			return;
		}

		// Stay a few seconds before the end of the track
		if ((seconds + 5) >= this.track.duration) {
			seconds = this.track.duration - 5;
		}

		// Seconds to milliseconds, for example 3600 becomes 3,600,000. The value is cast to int
		// for MediaPlayer.
		final long secondsMs = seconds * 1000L;

		// Stays 7 until onSeekComplete sets 4 and starts playback.
		this.state = 7;
		this.player.seekTo((int)(secondsMs));
	}

	public final void createPlayer() {
		player = new MediaPlayer();
		player.setOnErrorListener(this);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnSeekCompleteListener(this);

		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
	}

	public final void start() {
		if (this.prepareOnly) {
			throw new IllegalArgumentException(
					"This AudioPlayer marked as 'prepare only'. Call allowPlayback() first.");
		}

		// Returns silently if not prepared. onPrepared calls start() again when it is not
		// prepare-only.
		if (!prepared) {
			return;
		}

		// Request audio-focus
		if (this.service.audioManager.requestAudioFocus(this.service, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			// State 5 lets seekTo pass its state check. Playback then starts in onSeekComplete.
			Integer seek = this.seek;
			if (seek != null) {
				int position = seek;
				this.seek = null;
				this.state = 5;
				this.seekTo(position);
			}

			else {
				this.player.start();
				this.state = 4;

				Log.d("AudioPlayer", "[start] Started");

				// started
				ScrobbleBroadcaster.broadcastPlayState(track, 1);
			}

			this.service.updatePlaybackState();
		}
	}



	// Listener methods --------------------------------------------------------------------------

	@Override
	public final synchronized void onCompletion(MediaPlayer player) {
		this.state = 8;

		service.playNextOrStop();
	}

	@Override
	public final synchronized boolean onError(MediaPlayer player, int what, int extra) {
		// Retry a proxied stream that failed while preparing.
		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN
		&& extra == Integer.MIN_VALUE
		&& state == 2 && !prepareOnly) {
			if (this.sourceType == 5 || this.sourceType == 6) {
				// The errored player takes a new data source only after a reset.
				this.player.reset();
				this.prepare(seek, true);
				return true;
			}
		}

		if (service != null) {
			synchronized (service) {
				// IO and timeout errors report 5. Everything else reports 2.
				if (extra != MediaPlayer.MEDIA_ERROR_IO
				&& extra != MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
					service.lastErrorCode = 2;
				}
				else {
					service.lastErrorCode = 5;
				}

				service.releasePlayer(this);
			}
		}

		// This AudioPlayer is dead.
		return true;
	}

	@Override
	public final synchronized void onPrepared(MediaPlayer target) {
		// Ignore callbacks from a player that has been replaced.
		if (target != this.player) {
			return;
		}

		// Ignored outside the preparing state, for example after a release reset it to 1.
		if (this.state == 2) {
			this.prepared = true;

			// Starts playback of the prepared player.
			if (!this.prepareOnly) {
				start();
			}
		}
	}

	@Override
	public final synchronized void onSeekComplete(MediaPlayer mp) {
		// Only completes a seek started by seekTo.
		if (this.state == 7) {
			state = 4;
			player.start();
			
			service.updatePlaybackState();
			// seeked
			ScrobbleBroadcaster.broadcastPlayState(track, 2);
		}
	}


}
