/*
 * Turns image addresses from Picasso into bitmaps or byte streams, keeping three on-disk caches
 * when storage permission was present at construction. load sorts each address into one of three
 * kinds: server paths starting "/cds/", EMBEDDED_ARTWORK addresses naming a cached audio file, and
 * other online URLs. It then tries embedded artwork, then the cache file, then an HTTP fetch that
 * is written to the cache file and served from it. Picasso reaches load directly as its
 * Downloader, and through requestHandler, which decodes the response into a bitmap.
 */
package artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.garsavia.audioplayer.AudioPlayerService;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.cache.CdsClient;
import app.util3.AppUtils;
import app.util3.HttpClients;
import app.util.Texts;

public final class ImageDownloader implements Downloader {
  public final CdsClient cdsClient;
  public final File thumbnailCacheDir;
  public final File imageCacheDir;
  public final File onlineImageCacheDir;
  /**
   * Set once, from the permission check in the constructor; granting permission later does not
   * turn caching on for this instance.
   */
  public final boolean cachingEnabled;

  public ImageDownloader(Context context, CdsClient cdsClient, File thumbnailCacheDir, File imageCacheDir,
          File onlineMetadataCacheDir) {
    this.cdsClient = cdsClient;
    this.thumbnailCacheDir = thumbnailCacheDir;
    this.imageCacheDir = imageCacheDir;
    this.onlineImageCacheDir = onlineMetadataCacheDir;
    this.cachingEnabled = AppUtils.hasStoragePermission(context);
  }

  /**
   * Returns a Response holding either an extracted bitmap or a stream with its length; the
   * Response flag is true for embedded artwork and cache hits and false for downloads. Returns
   * null only when localCacheOnly is set and nothing local matched.
   */
  @Override
  public Downloader.Response load(Uri uri, boolean localCacheOnly) throws IOException {
    Bitmap artworkBitmap;
    File cachedImage = null;
    MediaMetadataRetriever metadataRetriever;
    String uriString = uri.toString();
    boolean isImageServerUri;
    if (this.cachingEnabled) {
      String cacheKey;
      File cacheDir;
      if (uriString.startsWith("/cds/")) {
        isImageServerUri = true;
        // The file name is the decimal hash of the whole address, so a given path always maps to
        // the same file. COVER_IMAGE paths use the thumbnail directory with no extension; other
        // server images use the image directory with ".jpg" added.
        cacheKey = String.valueOf(uri.hashCode());
        if (uriString.contains("COVER_IMAGE")) {
          cacheDir = this.thumbnailCacheDir;
          cachedImage = new File(cacheDir, cacheKey);
        } else {
          cacheDir = this.imageCacheDir;
          cachedImage = new File(cacheDir, Texts.concatTwo(cacheKey, ".jpg"));
        }
      } else if (!uriString.startsWith("EMBEDDED_ARTWORK")) {
        isImageServerUri = false;
        cacheKey = String.valueOf(uri.hashCode());
        cacheDir = this.onlineImageCacheDir;
        cachedImage = new File(cacheDir, cacheKey);
      } else {
        String audioFileName = Uri.decode(uri.getPath());
        artworkBitmap = null;
        metadataRetriever = new MediaMetadataRetriever();
        File audioFileToRead = new File(AudioPlayerService.audioCacheDir, audioFileName);
        if (audioFileToRead.exists()) {
          FileInputStream audioFileStream = null;
          try {
            audioFileStream = new FileInputStream(audioFileToRead);
            metadataRetriever.setDataSource(audioFileStream.getFD());
            byte[] artworkData = metadataRetriever.getEmbeddedPicture();
            if (artworkData != null) {
              artworkBitmap = BitmapFactory.decodeByteArray(artworkData, 0, artworkData.length);
            }
          } catch (Exception error) {
            Log.w("ImageDownloader", "[extractAlbumArtwork] Failed to extract artwork for : " + audioFileName, error);
            artworkBitmap = null;
          } finally {
            try {
              metadataRetriever.release();
            } catch (IOException ignored) {
            }
            AppUtils.closeQuietly(audioFileStream);
          }
        }
        if (artworkBitmap != null) {
          return new Downloader.Response(artworkBitmap, true);
        } else {
          // Fall back to the server image carried in the query part
          uriString = uri.getQuery();
          // The query is treated as a server path. In the example, "/cds/42" is cached in the
          // thumbnail directory under the hash of that string and fetched through buildUrl.
          isImageServerUri = true;
          cacheKey = String.valueOf(uriString.hashCode());
          cacheDir = this.thumbnailCacheDir;
          cachedImage = new File(cacheDir, cacheKey);
        }
      }
      // A cache hit is served from disk without any network access, even when localCacheOnly is
      // false.
      if (cachedImage.exists()) {
        return new Downloader.Response(new FileInputStream(cachedImage), true, cachedImage.length());
      }
    } else {
      // Without caching, no extraction is tried. Embedded URIs reduce to their query, and server
      // paths then go through buildUrl while online URLs open as given.
      if (uriString.startsWith("EMBEDDED_ARTWORK")) {
        uriString = uri.getQuery();
      }
      isImageServerUri = uriString.startsWith("/cds/");
    }
    // Reached only on a cache miss or with caching off; a local-only request gets null instead of
    // a network request.
    if (localCacheOnly) {
      return null;
    }
    HttpURLConnection connection;
    // Server paths are expanded by cdsClient.buildUrl; online URLs open as given.
    if (isImageServerUri) {
      uriString = this.cdsClient.buildUrl(uriString);
      connection = (HttpURLConnection) HttpClients.openConnection(new URL(uriString));
    } else {
      connection = (HttpURLConnection) HttpClients.openConnection(new URL(uriString));
    }
    int responseCode = connection.getResponseCode();
    // Only status codes below 300 are accepted. Any other code disconnects and throws with the
    // code and the server's message, such as "404 Not Found".
    if (responseCode < 300) {
      // With caching off, the network stream goes straight to Picasso with the Content-Length
      // header, which is -1 when the header is absent.
      if (!this.cachingEnabled) {
        return new Downloader.Response(connection.getInputStream(), false,
                connection.getContentLength());
      }
      // The body is copied into the cache file in 16 KB chunks. A fresh stream on that file is
      // returned with the counted byte total, so the caller reads exactly what later loads will
      // find.
      FileOutputStream cacheOutputStream = new FileOutputStream(cachedImage);
      InputStream imageInputStream = connection.getInputStream();
      byte[] buffer = new byte[16384];
      long totalBytes = 0;
      try {
        int bytesRead = imageInputStream.read(buffer);
        while (bytesRead > 0) {
          cacheOutputStream.write(buffer, 0, bytesRead);
          totalBytes += bytesRead;
          bytesRead = imageInputStream.read(buffer);
        }
      } catch (IOException error) {
        // A broken download leaves no part of the image for later loads to serve.
        cachedImage.delete();
        throw error;
      } finally {
        AppUtils.closeQuietly(imageInputStream);
        AppUtils.closeQuietly(cacheOutputStream);
      }
      return new Downloader.Response(new FileInputStream(cachedImage), false, totalBytes);
    } else {
      connection.disconnect();
      throw new Downloader.ResponseException(responseCode + " " + connection.getResponseMessage());
    }
  }

  /**
   * Picasso gives its downloader only http and https addresses. This handler passes the server's
   * relative paths and the EMBEDDED_ARTWORK addresses to the same load.
   */
  public final RequestHandler requestHandler = new RequestHandler() {
    // Accepts addresses with no scheme, such as "/cds/42", and the EMBEDDED_ARTWORK scheme. A
    // request with no URI gets an empty scheme and is refused.
    @Override
    public boolean canHandleRequest(Request data) {
      String scheme = data.uri == null ? "" : data.uri.getScheme();
      return scheme == null || scheme.equals("EMBEDDED_ARTWORK");
    }

    // load is called with localCacheOnly false, so it yields a bitmap, a stream to decode, or an
    // exception, never null. Every result is reported as NETWORK, even cache hits and embedded
    // artwork.
    @Override
    public Result load(Request data) throws IOException {
      Downloader.Response response = ImageDownloader.this.load(data.uri, false);
      Bitmap bitmap = response.getBitmap();
      if (bitmap == null) {
        InputStream stream = response.getInputStream();
        try {
          bitmap = BitmapFactory.decodeStream(stream);
        } finally {
          AppUtils.closeQuietly(stream);
        }
      }
      if (bitmap == null) {
        throw new IOException("Failed to decode " + data.uri);
      }
      return new Result(bitmap, Picasso.LoadedFrom.NETWORK);
    }
  };

  /**
   * Nothing to release: each load opens and closes its own connection.
   */
  @Override
  public void shutdown() {
  }
}
