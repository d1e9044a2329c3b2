/*
 * Builds a Picasso instance that uses ImageDownloader both as its downloader and as an added
 * request handler, and offers request builders for thumbnails, tracks and plain URLs. The
 * constructor runs the thumbnail and image cache directories, keyed by the client's databaseId,
 * and the shared OnlineMetadataCache/all directory through ErrorLogger.ensureDirectory. It then
 * hands them to ImageDownloader.
 */
package image;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import artwork.AppWidgetTarget;
import artwork.ImageDownloader;
import app.cache.CdsClient;
import app.content.BrowseNode;
import app.content.Episode2;
import app.log.ErrorLogger;
import app.util.Texts;

import java.io.File;

public final class ImageLoader implements Picasso.Listener {
  public final Picasso picasso;
  public final File imageCacheDir;
  public AppWidgetTarget widgetTarget;
  public boolean extractArtwork = false;

  public ImageLoader(Context context, CdsClient cdsClient) {
    String databaseId = cdsClient.databaseId;
    // Read once here, so changing the preference later does not affect this loader.
    this.extractArtwork = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("audioPlayerExtractEmbeddedArtwork", true);
    ErrorLogger.ensureDirectory(ErrorLogger.getCacheDir("ThumbnailCache", databaseId));
    ErrorLogger.ensureDirectory(ErrorLogger.getCacheDir("ImageCache", databaseId));
    ErrorLogger.ensureDirectory(ErrorLogger.getCacheDir("OnlineMetadataCache/all"));
    File thumbnailCacheDir = ErrorLogger.getCacheDir("ThumbnailCache", databaseId);
    this.imageCacheDir = ErrorLogger.getCacheDir("ImageCache", databaseId);
    File onlineImageCacheDir = ErrorLogger.getCacheDir("OnlineMetadataCache/all");
    ImageDownloader imageDownloader = new ImageDownloader(context, cdsClient, thumbnailCacheDir, this.imageCacheDir, onlineImageCacheDir);
    this.picasso = new Picasso.Builder(context).downloader(imageDownloader).addRequestHandler(imageDownloader.requestHandler).listener(this).build();
  }

  public RequestCreator loadThumbnail(BrowseNode item) {
    // fit() requires the request to end in an ImageView whose size Picasso can measure.
    return this.loadUrl(item.thumbnailUrl).centerCrop().fit();
  }

  public RequestCreator loadTrack(Episode2 track) {
    // Only tracks that are not live streams, with extraction enabled, try embedded artwork; all
    // others load the URL directly.
    if (!track.live && this.extractArtwork) {
      String uri = Texts.newBuilderWith("EMBEDDED_ARTWORK:///").append(Uri.encode(track.getPath())).append("?")
              .append(track.thumbnailUrl).toString();
      return this.picasso.load(Uri.parse(uri));
    } else {
      return this.picasso.load(track.thumbnailUrl);
    }
  }

  public RequestCreator loadUrl(String url) {
    return this.picasso.load(url);
  }

  public RequestCreator loadRemote(String url) {
    return this.picasso.load(url);
  }

  public void cancel(ImageView imageView) {
    this.picasso.cancelRequest(imageView);
  }

  /**
   * Registered as the Picasso listener; a failed load is only logged.
   */
  public void onImageLoadFailed(Picasso picasso, Uri url, Exception ex) {
    Log.w("ImageLoader", "[onImageLoadFailed] " + url, ex);
  }
}
