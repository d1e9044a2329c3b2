/*
 * Downloads one media file per intent and reports progress through a notification and the app
 * event bus. IntentService handles intents one at a time on its worker thread. Each intent builds
 * a DownloadRequest and shows an ongoing notification. A file already at the target path is
 * reported complete. Otherwise the data goes into a ".dat" file next to the target, resuming with
 * an HTTP Range request when partial data exists, and that file is renamed on success. The
 * @Produce method hands the latest DownloadProgress to subscribers that register later.
 */
package com.garsavia.mediadownloader;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.mediadownloader.DownloadHelper.DownloadRequest;
import com.squareup.otto.Produce;

import app.util.Texts;
import app.util3.AppUtils;
import app.util3.HttpClients;
import app.util3.MainThreadBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {
	static final String ACTION_DOWNLOAD = "com.garsavia.mediadownloader.DownloadService.ACTION_DOWNLOAD";
	static final String KEY_REQUEST_BUNDLE = "requestBundle";

	/**
	 * One id serves every download, so each request replaces the previous request's notification.
	 */
	private static final int NOTIFICATION_ID = 10;
	private static final String CHANNEL_ID = "downloads";
	public static final int defaultFlags = 0;
	public NotificationManager notificationManager;
	public DownloadProgress currentProgress;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the producer is active only while
	 * the service lives.
	 */
	public MainThreadBus bus = App.instance.eventBus;

	public DownloadService() {
		super(DownloadService.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// From API 26 a notification is shown only on a channel.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.video_download), NotificationManager.IMPORTANCE_LOW));
		}

		bus.register(this);
	}

	@Override public void onDestroy() {
		super.onDestroy();

		bus.unregister(this);

		currentProgress = null;
	}

	@Override
	public void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_DOWNLOAD.equals(action)) {
			DownloadRequest request = new DownloadRequest(intent.getBundleExtra(KEY_REQUEST_BUNDLE));

			NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this, CHANNEL_ID);
			builder.setContentTitle(request.title);
			builder.setContentText(getString(R.string.loading));
			builder.setProgress(100, 0, true);
			builder.setOngoing(true);
			builder.setSmallIcon(R.drawable.ic_action_download);
			notificationManager.notify(NOTIFICATION_ID, builder.build());

			int percentComplete = -1;
			// Starts at the threshold so the first chunk of an unknown-size download updates the
			// notification at once.
			int lastProgressUpdate = 507;

			File file = new File(request.filePath);

			if (file.exists()) {
				builder.setContentText(getString(R.string.download_complete));
				builder.setProgress(0, 0, false);
				builder.setOngoing(false);
				notificationManager.notify(NOTIFICATION_ID, builder.build());

				percentComplete = 100;

				currentProgress = new DownloadProgress(request, percentComplete);

				bus.post(produceDownloadEvent());

			} else {
				// The .dat file is renamed only on completion, so its length tells how much to
				// resume from.
				File tmpFile = new File(Texts.appendTwo(new StringBuilder(), request.filePath, ".dat"));
				InputStream inputStream = null;
				RandomAccessFile outputFile = null;
				HttpURLConnection connection = null;
				try {
					URL url;
					url = new URL(request.url);
					long bytesAlreadyDownloaded = tmpFile.length();
					// When partial data exists, a HEAD request learns the full size. If that size
					// equals the bytes on disk, only the rename is left. Without a Content-Length
					// the partial file is discarded and the download restarts from zero. Any other
					// size resumes from the current length, and a non-200 HEAD fails the download.
					if (bytesAlreadyDownloaded > 0) {
						connection = (HttpURLConnection) HttpClients.openConnection(url);
						connection.setRequestMethod("HEAD");
						int responseCode = connection.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
							String header = connection.getHeaderField("Content-Length");
							long bytesToDownload = header != null ? Long.parseLong(header) : -1;
							connection.disconnect();
							if (bytesToDownload == bytesAlreadyDownloaded) {
								builder.setContentText(getString(R.string.download_complete));
								builder.setProgress(0, 0, false);
								builder.setOngoing(false);
								notificationManager.notify(NOTIFICATION_ID, builder.build());
								tmpFile.renameTo(file);
								percentComplete = 100;

								currentProgress = new DownloadProgress(request, percentComplete);
								bus.post(produceDownloadEvent());
								return;
							} else {
								if (bytesToDownload == -1) {
									tmpFile.delete();
									bytesAlreadyDownloaded = 0;
								}
							}
						} else {
							throw new IOException("Expected HTTP_OK but got : " + responseCode);
						}
					}

					connection = (HttpURLConnection) HttpClients.openConnection(url);
					// With 1000 bytes saved, the header is "bytes=1000-".
					if (bytesAlreadyDownloaded != 0) {
						connection.setRequestProperty("Range", "bytes=" + bytesAlreadyDownloaded + "-");
					}
					connection.connect();

					int responseCode = connection.getResponseCode();
					// A fresh download must get 200 and a resumed one 206. A server that ignores
					// Range answers 200, which counts as a failure instead of appending the whole
					// file.
					if (bytesAlreadyDownloaded == 0) {
						if (responseCode != HttpURLConnection.HTTP_OK) {
							throw new IOException("Expected HTTP_OK but got : " + responseCode);
						}
					} else {
						if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
							throw new IOException("Expected HTTP_PARTIAL but got : " + responseCode);
						}
					}

					String header = connection.getHeaderField("Content-Length");
					// On a 206 response, Content-Length counts only the remaining bytes. 1000 on
					// disk plus 4000 remaining gives 5000. With no Content-Length the total is
					// unknown (-1).
					long totalBytesToDownload = header != null ? bytesAlreadyDownloaded + Long.parseLong(header) : -1;
					String contentLength = totalBytesToDownload != -1
							? AppUtils.formatFileSize(totalBytesToDownload)
							: getString(R.string.unknown);

					inputStream = connection.getInputStream();

					tmpFile.getParentFile().mkdirs();

					outputFile = new RandomAccessFile(tmpFile, "rw");
					if (bytesAlreadyDownloaded != 0) {
						outputFile.seek(bytesAlreadyDownloaded);
					}

					byte[] data = new byte[16384];
					int numRead;
					while (true) {
						numRead = inputStream.read(data);
						if (numRead <= 0) {
							break;
						}
						outputFile.write(data, 0, numRead);
						bytesAlreadyDownloaded += numRead;
						if (totalBytesToDownload != -1) {
							// Calculate percent only if we know the total length.
							int percentCompleteLocal =
									(int) (bytesAlreadyDownloaded * 100 / totalBytesToDownload);
							if (percentCompleteLocal > percentComplete) {
								percentComplete = percentCompleteLocal;
								builder.setProgress(100, percentComplete, false);
								builder.setContentText(AppUtils.formatFileSize(bytesAlreadyDownloaded)
										+ "/" + contentLength + " (" + percentComplete + "%)");
								notificationManager.notify(NOTIFICATION_ID, builder.build());
								currentProgress = new DownloadProgress(request, percentComplete);
								bus.post(produceDownloadEvent());
							}
						} else {
							// With an unknown total, the notification shows only the bytes so far,
							// refreshed on the first read and then every 507 reads. No progress
							// event is posted until the end.
							if (++lastProgressUpdate >= 507) {
								lastProgressUpdate = 0;
								builder.setContentText(AppUtils.formatFileSize(bytesAlreadyDownloaded)
										+ "/" + contentLength);

								notificationManager.notify(NOTIFICATION_ID, builder.build());
							}
						}
					}
					AppUtils.closeQuietly(inputStream);
					outputFile.close();
					connection.disconnect();

					builder.setContentText(getString(R.string.download_complete));
					builder.setProgress(0, 0, false);
					builder.setOngoing(false);
					notificationManager.notify(NOTIFICATION_ID, builder.build());
					tmpFile.renameTo(file);
					percentComplete = 100;
				} catch (Exception exception) {
					Log.w("DownloadService", "[onHandleIntent]", exception);
					if (connection != null) {
						connection.disconnect();
					}
					AppUtils.closeQuietly(inputStream);
					AppUtils.closeQuietly(outputFile);

					builder.setContentText(getString(R.string.download_failed));
					builder.setProgress(0, 0, false);
					builder.setOngoing(false);
					notificationManager.notify(NOTIFICATION_ID, builder.build());

					percentComplete = -1;
				} catch (Throwable throwable) {
					// Errors still mark the download as failed before propagating.
					builder.setContentText(getString(R.string.download_failed));
					builder.setProgress(0, 0, false);
					builder.setOngoing(false);
					notificationManager.notify(NOTIFICATION_ID, builder.build());
					// Posted here because the rethrow skips the post after the try.
					currentProgress = new DownloadProgress(request, -1);
					bus.post(produceDownloadEvent());
					throw throwable;
				}

				// Reached with 100 after success or -1 after a caught exception. The early-return
				// paths post their own event.
				currentProgress = new DownloadProgress(request, percentComplete);

				bus.post(produceDownloadEvent());
			}
		}
	}

	/**
	 * Otto calls this when a DownloadProgress subscriber registers. It returns the latest
	 * progress, or null before any post and after onDestroy.
	 */
	@Produce
	public DownloadProgress produceDownloadEvent() {
		return currentProgress;
	}
}
