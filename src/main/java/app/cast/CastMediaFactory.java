/*
 * Builds Google Cast MediaInfo objects for media items. buildMediaInfo is the movie path: it picks
 * the source for a quality, fills metadata with the title and thumbnail, and passes a custom-data
 * payload from buildCustomData (without poster or backdrop) to createMediaInfo. buildCustomData
 * gathers the item id, the client's database id, the video size, the duration, the transcoded
 * flag, the subtitles URL and any artwork URLs into JSON. createMediaInfo wraps the stream URL,
 * built through the client, with the source's MIME type, a live or buffered stream type, the
 * metadata and the payload.
 */
package app.cast;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import app.cache.CdsClient;
import app.content.Clip;
import app.content.ContentUrl;
import app.content.Episode2;
import app.content.Media;
import app.content.Movie;
import app.content.Quality;

import org.json.JSONException;
import org.json.JSONObject;

public final class CastMediaFactory {

    public static MediaInfo buildMediaInfo(CdsClient client, Movie item,
            Quality quality) {
        ContentUrl source = item.findSource(quality, true);
        // Media type number 4 is passed directly; title and images are set on it below.
        MediaMetadata metadata = new MediaMetadata(4);
        metadata.putString(MediaMetadata.KEY_TITLE, item.title);
        WebImage image = new WebImage(Uri.parse(client.buildUrl(item.thumbnailUrl)));
        metadata.addImage(image);
        metadata.addImage(image);
        return createMediaInfo(client, item, source, metadata,
                buildCustomData(client, item, source, null, null));
    }

    /**
     * poster and backdrop are optional; a null one is left out of the payload.
     */
    public static JSONObject buildCustomData(CdsClient client,
            Media item, ContentUrl contentUrl, String poster, String backdrop) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("id", item.id);
            payload.put("serverDatabaseId", client.databaseId);

            // Episodes get no width or height keys.
            if (!(item instanceof Episode2)) {
                String size = contentUrl.resolution;
                // resolution is read as "WIDTHxHEIGHT": "1920x1080" gives width 1920 and height 1080,
                // and null or "" (no resolution given) gives -1 for both. A part that is not a
                // number throws NumberFormatException.
                boolean unknown = size == null || size.isEmpty();
                payload.put("width", unknown ? -1 : Integer.parseInt(size.split("x")[0]));
                // A non-empty value without an "x", such as "1920", parses the width and then
                // throws ArrayIndexOutOfBoundsException here, which the JSONException catch does
                // not handle.
                payload.put("height", unknown ? -1 : Integer.parseInt(size.split("x")[1]));
            }

            // Only playable items report a duration.
            if (item instanceof Media.Playable) {
                payload.put("duration", ((Media.Playable) item).getDuration());
            }

            payload.put("transcoded", contentUrl.transcoded);

            if (item instanceof Clip) {
                // The clip's subtitles URL is built the same way as the stream URL.
                payload.put("subtitlesUrl", client.buildUrl(((Clip) item).subtitlesUrl));
            }

            if (backdrop != null) payload.put("backdropUrl", backdrop);
            if (poster != null) payload.put("posterUrl", poster);
        } catch (JSONException e) {
            Log.e("GarsaVia", "[buildCustomData]", e);
            // Logged, then rethrown unchecked so callers do not handle JSONException.
            throw new RuntimeException(e);
        }
        return payload;
    }

    public static MediaInfo createMediaInfo(CdsClient client,
            Media item, ContentUrl contentUrl, MediaMetadata metadata, JSONObject customData) {
        // Playable items whose isLive() is true are sent as live streams; all other items are
        // sent as buffered.
        boolean isLive = item instanceof Media.Playable && ((Media.Playable) item).isLive();
        // The stream URL is the source's url passed through client.buildUrl, as for the thumbnail
        // and subtitles.
        return new MediaInfo.Builder(client.buildUrl(contentUrl.url))
                .setContentType(contentUrl.getMimeType())
                .setStreamType(isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .setCustomData(customData)
                .build();
    }
}
