/*
 * Serves one cached track to the media player over HTTP on a loopback port, streaming the file
 * even while it is still growing. The constructor binds a server socket, builds proxyUrl and makes
 * itself current, which clears the running flag of the previous proxy. run accepts connections in
 * a loop. For each one, a StreamTask's readRequest parses the GET line and any Range start on the
 * accepting thread, and then doInBackground sends a chunked response read from the cache file. The
 * running flag ends both the accept loop and every stream loop of this proxy.
 */
package app.audio.cache;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.garsavia.audioplayer.AudioPlayerService;

import app.content.ContentUrl;
import app.content.Episode2;
import app.content.Quality;
import app.util.Texts;
import app.util3.AppUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a HTTP Server running on localhost (on a dynamic port) that streams data
 * from a file in the cache directory. If the file is in the process of being
 * downloaded, the stream keeps waiting for data to be downloaded until the
 * download is completed or the proxy is stopped.
 */
public final class AudioStreamProxy implements Runnable {
	private static final String TAG = "AudioStreamProxy";
	private static final int ONE_K = 1024;
	/**
	 * Guards the swap of current, so two proxies created at once each stop the one before them.
	 */
	public static final Object lock = new Object();

	public static AudioStreamProxy current;

	public final String trackId;
	public final Episode2 track;
	public ServerSocket serverSocket;
	public volatile boolean running;
	public final String proxyUrl;
	public int port;

	public AudioStreamProxy(Episode2 track) {
		if(track == null) throw new IllegalArgumentException("track must not be null");

		synchronized (lock) {
			if(current != null) {
				// The old proxy's accept loop sees this within its 5-second accept timeout, and
				// its streams stop at their next loop check.
				current.running = false;
			}
			current = this;
		}

		this.track = track;
		trackId = track.getFileName();
		try {
			InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
			serverSocket = new ServerSocket(0, 0, loopback);
			// accept returns every 5 seconds so the loop can re-check running and shut down.
			serverSocket.setSoTimeout(5000);
			port = serverSocket.getLocalPort();
		} catch (UnknownHostException e) {
			// cannot happen for a four-byte address
		} catch (IOException e) {
			Log.e(TAG, "IOException initialising server", e);
		}

		proxyUrl = Texts.newBuilderWith("http://localhost:").append(port).append("/").append(trackId).toString();
	}

	@Override
	public void run() {
		// Gives this thread a Looper before it creates AsyncTasks.
		Looper.prepare();
		running = true;
		while (running) {
			try {
				Socket client = serverSocket.accept();
				if (client == null) {
					continue;
				}

				StreamTask task = new StreamTask(client);
				// The request is read on the accepting thread; a connection whose request fails to
				// parse is closed without a response.
				if(task.readRequest()) {
					task.execute(new String[0]);
				} else {
					client.close();
				}
			} catch (SocketTimeoutException e) {
				// Do nothing
			} catch (IOException | RuntimeException e) {
				Log.w(TAG, "Error connecting to client", e);
			}
		}
		AppUtils.closeQuietly(serverSocket);
		Log.d(TAG, Texts.newBuilderWith("[").append(trackId).append("] Proxy interrupted. Shutting down.").toString());
	}

	public final class StreamTask extends AsyncTask {
		public final Socket clientSocket;
		/**
		 * Byte offset at which output starts. It advances as each chunk is written, so every
		 * reopen of the file skips what has already been sent.
		 */
		public int rangeStart;

		public StreamTask(Socket clientSocket) {
			this.clientSocket = clientSocket;
		}

		public final boolean readRequest() {
			List<String> request = new ArrayList<>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
				String line;// Read HTTP headers and parse out the full request
				// Headers end at the first empty line.
				while ((line = in.readLine()) != null) {
					if (!line.isEmpty()) {
						request.add(line);
					} else break;
				}
			} catch (IOException e) {
				Log.w(TAG, Texts.newBuilderWith("[").append(trackId).append("] Error reading HTTP request header from stream").toString(), e);
				return false;
			}

			String get = request.get(0);
			if (!get.startsWith("GET ")) {
				Log.w(TAG, Texts.newBuilderWith("[").append(trackId).append("] Only GET is supported : ").append(get).toString());
				return false;
			}
			// "GET /t1 HTTP/1.1" becomes "/t1 HTTP/1.1", then the leading slash and the protocol
			// are cut, leaving "t1".
			get = get.substring(4);
			int end = get.indexOf(' ');
			if (end != -1) {
				get = get.substring(1, end);
			}

			if (!get.equals(trackId)) {
				throw new IllegalStateException(Texts.appendTwo(Texts.newBuilderWith("["), trackId, "] Received request for different track."));
			}

			for(String requestLine : request) {
				// Only the range start is used: "Range: bytes=4000-" and "Range: bytes=4000-8000"
				// both set rangeStart to 4000, and the response always runs to the end of the
				// file.
				if(requestLine.startsWith("Range: bytes=")) {
					requestLine = requestLine.substring(13);
					int dash = requestLine.indexOf('-');
					if(dash > 0) {
						requestLine = requestLine.substring(0, dash);
					}
					rangeStart = Integer.parseInt(requestLine);
				}
			}

			return true;
		}

		@Override public final Object doInBackground(Object[] ignored) {
			// target is the file that is read from; trackFile is only checked to learn the final
			// length.
			File target = CacheFiles.getCachedFile(track, false, false);

			File trackFile = new File(AudioPlayerService.audioCacheDir, track.getPath());

			// true once the total length of the track is known
			boolean lengthKnown;
			long fileSize;
			ContentUrl src = track.findSource(Quality.ORIGINAL, true);
			// A non-transcoded source takes its length from the source metadata. A transcoded one
			// has a known length only once trackFile exists; until then the stream has no end.
			if(!src.transcoded) {
				lengthKnown = true;
				fileSize = src.fileSize;
			} else {
				lengthKnown = false;
				if (trackFile.exists()) {
					lengthKnown = true;
					fileSize = trackFile.length();
				} else {
					fileSize = 0;
				}
			}

			// A range is honoured only when the length is known and that many bytes are already in
			// the file; otherwise the whole file is sent with a 200 status.
			if(rangeStart != 0) {
				if(!lengthKnown) {
					rangeStart = 0;
				} else if(!target.exists() || target.length() < rangeStart) {
					rangeStart = 0;
				}
			}

			StringBuilder headerBuilder = new StringBuilder();

			if (rangeStart == 0) {
				headerBuilder.append("HTTP/1.1 200 OK\r\n");
			} else {
				headerBuilder.append("HTTP/1.1 206 OK\r\n");
			}
			headerBuilder.append("Content-Type: ").append(src.getMimeType()).append("\r\n");
			// Chunked encoding lets the response start before the total length is known.
			headerBuilder.append("Transfer-Encoding: chunked\r\n");
			if(rangeStart != 0) {
				headerBuilder.append("Content-Range: bytes ").append(rangeStart).append("-\r\n");
			}
			headerBuilder.append("Connection: close\r\n");
			headerBuilder.append("\r\n");
			String header = headerBuilder.toString();

			// For fileSize 10000 and rangeStart 4000, 6000 bytes remain to be sent.
			long bytesRemaining = fileSize - rangeStart;
			OutputStream output = null;
			FileInputStream fin = null;
			byte[] buffer = new byte[ONE_K * 32];

			try {
				output = new BufferedOutputStream(clientSocket.getOutputStream(), 32 * ONE_K);
				output.write(header.getBytes());

				// Loop as long as there's stuff to send (infinite loop when track is live)
				while (running && (bytesRemaining > 0 || !lengthKnown) && !clientSocket.isClosed()) {
					int readBytes = 0;

					if (target.exists()) {
						// Writing buffer bytes
						if (!lengthKnown && trackFile.exists()) {
							fileSize = trackFile.length();
							bytesRemaining = fileSize - rangeStart;
							lengthKnown = true;
						}

						// The file is reopened on each pass so bytes appended since the last pass
						// are seen; available then counts the bytes past rangeStart.
						fin = new FileInputStream(target);
						fin.skip(rangeStart);
						int bytesAvailable = fin.available();
						// A growing file is sent only while more than 128 KiB lie past the
						// position, so the tail waits until the length is known and it is the
						// entire remainder. With 200 KiB available, three 32 KiB chunks are sent,
						// leaving 104 KiB.
						while(bytesAvailable > 128*ONE_K || (lengthKnown && bytesAvailable == bytesRemaining && bytesAvailable != 0)) {
							int chunkLength = fin.read(buffer, 0, Math.min(bytesAvailable, 32*ONE_K));
							if(chunkLength == -1) break;
							bytesAvailable -= chunkLength;
							bytesRemaining -= chunkLength;
							readBytes += chunkLength;
							// Each chunk is its length in hex plus CRLF, then the data, then CRLF;
							// a full 32768-byte chunk gets the header "8000".
							String chunkHeader = Integer.toHexString(chunkLength) + "\r\n";

							output.write(chunkHeader.getBytes());
							output.write(buffer, 0, chunkLength);
							output.write("\r\n".getBytes());
							output.flush();
							rangeStart += chunkLength;
						}
						fin.close();
					}

					// Nothing was sent on this pass, so it waits a second for the download to add
					// data.
					if(readBytes == 0) {
						Log.d(TAG, "[" + trackId + "] Blocking until more data appears");
						Thread.sleep(1000);
					}

				}
			} catch (SocketException e) {
				Log.w(TAG, Texts.newBuilderWith("[").append(trackId).append("] SocketException() thrown, proxy client has probably closed. This can exit harmlessly").toString(), e);
			} catch (Exception e) {
				Log.w(TAG, Texts.newBuilderWith("[").append(trackId).append("] Exception thrown from streaming task").toString(), e);
			}

			try {
				if (fin != null) {
					fin.close();
				}
				if (output != null) {
					// The zero-length chunk ends the chunked body; it is written even after an
					// error, as long as an output stream was opened.
					output.write("0\r\n\r\n".getBytes());
					output.flush();
					output.close();
				}
				clientSocket.close();
			} catch (IOException e) {
				Log.w(TAG, Texts.newBuilderWith("[")
						.append(trackId)
						.append("] IOException while cleaning up streaming task")
						.toString());
				Log.w(TAG, e.getClass().getName() + " : " + e.getLocalizedMessage());
				e.printStackTrace();
			}
			return 1;
		}
	}
}
