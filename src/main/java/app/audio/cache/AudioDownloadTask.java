package app.audio.cache;

import android.os.AsyncTask;
import android.util.Log;

import com.garsavia.App;
import com.garsavia.audioplayer.AudioPlayerService;

import app.content.ContentUrl;
import app.content.Episode2;
import app.content.Quality;
import app.http.ConnectionException;
import app.log.ErrorLogger;
import app.util3.AppUtils;
import app.util3.HttpClients;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLException;

/**
 * Downloads one track into the audio cache. Data goes to a ".dat" partial file first, so the final
 * name only appears after the whole stream has been read.
 */
public final class AudioDownloadTask extends AsyncTask<Integer, Integer, Integer> {
	public int bytesDownloaded = 0;
	public int result = 1;
	/**
	 * 1 means no error. Other values are 2 for unknown or HTTP errors, 3 for authentication, 4 for
	 * connection, 5 for read, 6 for write, 7 for filename encoding and 8 for SSL.
	 */
	public int errorCode = 1;
	public Episode2 track;
	public String fileName;
	public AudioPlayer listener;
	public AudioPlayerService service;

	// Constructor -------------------------------------------------------------------------------

	public AudioDownloadTask(AudioPlayerService service, Episode2 track,
			AudioPlayer listener) {
		// Tracks with live set are rejected, since they cannot be downloaded.
		if (track == null)
			throw new IllegalStateException("Track must not be null");
		this.track = track;
		if (track.live)
			throw new IllegalStateException("Cannot download a live stream.");
		this.fileName = track.getFileName();
		this.listener = listener;
		this.service = service;
	}

	// Public methods ----------------------------------------------------------------------------

	public final void detach() {
		// After this, onPostExecute and progress updates reach neither the service nor the player.
		// Both fields are copied into locals before each use.
		service = null;
		listener = null;
	}

	// AsyncTask overrides -----------------------------------------------------------------------

	@Override
	public final Integer doInBackground(Integer... params) {
		// Returns 0 on success, -1 on failure and -2 when cancelled.
		boolean success = false;
		FileOutputStream output = null;
		InputStream input = null;
		HttpURLConnection connection = null;
		try {
			File file = new File(AudioPlayerService.audioCacheDir, track.getPath());

			// Use cached version
			if (file.exists()) {
				// Refreshes the modification time and reports success without touching the
				// network.
				AppUtils.updateLastModified(file);
				return 0;
			}

			// At most two attempts. The second one only happens after a successful token refresh
			// following errorCode 3.
			for (int retryCount = 0; retryCount <= 1; retryCount++) {
				ContentUrl contentUrl = track.findSource(Quality.ORIGINAL, true);
				URL url = new URL(App.instance.cdsClient.buildUrl(contentUrl.url));

				// Make an HTTP request
				try {
					connection = (HttpURLConnection) HttpClients.openConnection(url);
					connection.connect();
				}
				catch (IOException e) {
					// cannot connect
					errorCode = 4;
					return -1;
				}

				int statusCode;
				try {
					statusCode = connection.getResponseCode();
				}
				catch (IOException e) {
					// Any other IOException, including one with a null message, goes to the outer
					// catch, which sets errorCode 2.
					if (e.getMessage().equals("No authentication challenges found")) {
						// authentication failed
						errorCode = 3;
						statusCode = -1;
					}
					else {
						throw e;
					}
				}

				// The errorCode check keeps the placeholder statusCode -1 from turning an
				// authentication failure into errorCode 2.
				if (errorCode != 3 && statusCode != 200) {
					if (statusCode == 401) {
						errorCode = 3;
					}
					else {
						Log.w("AudioDownloadTask", "[doInBackground] Unknown HTTP Error Code : " + statusCode);
						errorCode = 2;
					}
				}

				// No errors, so the download can start.
				if (errorCode == 1)
					break;

				// Authentication failed on the first try: request a new token and try again.
				if (errorCode == 3 && retryCount != 1) {
					Log.w("AudioDownloadTask", "[doInBackground] authToken has expired, requesting a new one");
					try {
						if (!App.instance.isLoggedIn() || !App.instance.cdsClient.reAuthenticate(null)) {
							return -1;
						}
					} catch (ConnectionException e) {
						errorCode = e.getCause() instanceof SSLException ? 8 : 4;
						return -1;
					} catch (Exception e) {
						return -1;
					}
					// Reset so the next pass can reach the break. The old connection is closed
					// before a new one replaces it.
					errorCode = 1;
					connection.disconnect();
					continue;
				}

				// If we have reached this far then we couldn't connect.
				return -1;
			}

			// Determine the content length
			int contentLength = connection.getContentLength();
			// With an unknown length, progress is reported as -1 instead of a percentage.
			boolean lengthNotKnown = contentLength == -1;

			// Ensure that the directories have been created
			File partialFile = new File(file + ".dat");
			File parentDir = partialFile.getParentFile();
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}

			// Leftover data from an interrupted download is discarded.
			if (partialFile.exists()) {
				partialFile.delete();
			}

			// Create an output stream to the file
			try {
				output = new FileOutputStream(partialFile);
			}
			catch (FileNotFoundException e) {
				Log.w("AudioDownloadTask", "[doInBackground] Error creating file : " + partialFile, e);
				if (e.getCause().getMessage().equals("open failed: EINVAL (Invalid argument)")) {
					// file name could not be encoded
					errorCode = 7;
					ErrorLogger.report(new RuntimeException("Failed to encode filename for SD card", e));
				}
				else {
					// file writing failed
					errorCode = 6;
				}
				return -1;
			}

			input = connection.getInputStream();
			int count = -1, bufferUpdateCount = 0;
			byte[] buffer = new byte[1024 * 16];
			this.bytesDownloaded = 0;
			while (true) {
				// If the task has been requested to cancel
				if (this.isCancelled()) {
					// A cancelled download leaves no partial file and returns -2.
					CacheFiles.deletePartialFile(track);
					return -2; // : canceled
				}

				try {
					count = input.read(buffer);
				}
				catch (IOException e) {
					Log.w("AudioDownloadTask", "[doInBackground] Error downloading file : " + fileName, e);
					errorCode = 5;
					return -1;
				}

				// End of stream
				if (count <= 0) {
					break;
				}

				// Write the count of bytes to the output stream.
				try {
					output.write(buffer, 0, count);
				}
				catch (IOException e) {
					Log.w("AudioDownloadTask", "[doInBackground] Error writing file : " + fileName, e);
					errorCode = 6;
					return -1;
				}

				bytesDownloaded += count;
				bufferUpdateCount++;

				// Publish the progress to the player.
				if (bufferUpdateCount >= 50) {
					// Published every 50 reads, which is at most 50 × 16 KiB = 800 KiB. 100L keeps
					// the product in long: 30,000,000 of 60,000,000 bytes gives 50, while
					// 3,000,000,000 would overflow int.
					int percent = lengthNotKnown ? -1 : (int) ((100L * bytesDownloaded) / contentLength);
					// Read once, so the null check and the write see the same reference even if
					// detach() clears the field.
					AudioPlayer listener = this.listener;
					if (listener != null) {
						listener.bufferPercent = percent;
					}
					bufferUpdateCount = 0;
				}
			}

			success = AppUtils.copyFile(partialFile, file);
			if (!success) {
				// file writing failed
				errorCode = 6;
			}
		}
		catch (Exception e) {
			Log.w("AudioDownloadTask", "[doInBackground] Unknown error", e);
			errorCode = 2;
		}
		finally {
			// Cleanup
			AppUtils.closeQuietly(input);
			AppUtils.closeQuietly(output);
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Cancellation takes precedence and returns -2 even if the download finished.
		return isCancelled() ? -2 : success ? 0 : -1;
	}

	@Override
	public final void onPostExecute(Integer res) {
		// AsyncTask runs this on the main thread. It receives 0, -1 or -2.
		int resultCode = res;
		this.result = resultCode;

		if (resultCode == 0) {
			AudioPlayer listener = this.listener;
			if (listener != null)
				listener.bufferPercent = 100;
		}

		AudioPlayerService service = this.service;
		if (service != null) {
			String fileName = this.fileName;
			AudioPlayer listener = this.listener;
			int errorCode = this.errorCode;
			// The service's player fields are read and replaced under its lock.
			synchronized (service) {
				Episode2 nextTrack = service.playlist.getNextTrack();
				// Cleared on every completion. It is only set again when the current player's
				// download fails.
				service.lastErrorCode = 1;
				// This task still belongs to the player that is currently playing.
				if (listener == service.player && listener != null) {
					if (resultCode == 0) {
						// The playing track is cached, so the next one is loaded now.
						if (nextTrack != null) {
							service.preloadTrack(nextTrack);
						}
					}
					else if (resultCode == -1) {
						service.lastErrorCode = errorCode;
						service.releasePlayer(listener);
					}
				}
				else if (nextTrack != null && nextTrack.getFileName().equals(fileName) && resultCode == 0) {
					// The next track has been cached: prepare a player that plays it from the cache.
					CacheFiles.deletePartialFile(nextTrack);
					if (!nextTrack.live) {
						AudioPlayer nextPlayer = service.nextPlayer;
						if (nextPlayer != null) {
							// A prepared next player for this track is kept as is.
							if (nextPlayer.track == nextTrack) {
								return;
							}
							nextPlayer.kill();
						}
						AudioPlayer preparedPlayer = new AudioPlayer(service, nextTrack, true);
						service.nextPlayer = preparedPlayer;
						// A player that fails to prepare is not kept as the next player.
						if (!preparedPlayer.prepare(null, false)) {
							service.nextPlayer = null;
						}
					}
				}
			}
		}
	}
}
