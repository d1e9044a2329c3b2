/*
 * Turns JSON text from the media server's API into model objects. createJsonObject parses the
 * text. parseBrowseResponse reads a browse page's counts and "objects" array and passes each entry
 * to parseMediaEntry, which picks a model class from "type" and "fileType" and calls
 * parseMediaUrls for playable sources. parseServerResult reads the status and error fields of an
 * HTTP response. A JSONException raised inside the entry and URL parsers propagates up to the two
 * top-level parsers, which wrap it in UnsupportedJsonException together with the raw body.
 */
package app.cache;

import android.util.Log;

import app.content.BrowseNode;
import app.content.Clip;
import app.content.Container;
import app.content.ContainerPage;
import app.content.ContentUrl;
import app.content.Episode2;
import app.content.Movie;
import app.content.PortSettings;
import app.content.Quality;
import app.http.HttpResponse;
import app.http.ResponseParseException;
import app.http.UnsupportedJsonException;
import app.util.Texts;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversion of Serviio JSON API responses
 */
public final class JsonParser {

    /**
     * Any parse failure, whether malformed text or a NullPointerException from the parser, is
     * logged and rethrown as ResponseParseException, so callers handle one checked type.
     */
    public static JSONObject createJsonObject(String json)
            throws ResponseParseException
    {
        JSONObject res = null;
        try {
            res = new JSONObject(json);

        } catch (JSONException e) {
            Log.w("JsonParser", "[createJSONObject] JSON = \n" + json, e);
            throw new ResponseParseException(e);
        }  catch (NullPointerException e) {
            Log.w("JsonParser", "[createJSONObject]", e);
            throw new ResponseParseException(e);
        }
        return res;
    }

    /**
     * Builds a page whose id is requestId and whose children have requestId as parent. childCount
     * is the server's returnedSize, so it can exceed children.size() when empty containers are
     * dropped.
     */
    public static ContainerPage parseBrowseResponse(String json, String requestId)
            throws ResponseParseException
    {
        JSONObject root = createJsonObject(json);
        ContainerPage res = new ContainerPage();
        res.id = requestId;

        // Empty containers are dropped unless the request id is one character long. For "A" they
        // stay; for "V_LV" a container with childCount 0 is left out.
        boolean skipContainersWhichAreEmpty = requestId.length() != 1;

        try {
            res.childCount = root.getInt("returnedSize");
            res.totalMatched = root.getInt("totalMatched");

            JSONArray array = root.getJSONArray("objects");

            res.children = new ArrayList<>(array.length());
            for(int i = 0, icount = array.length(); i < icount; i++) {
                // requestId is non-null here, so each child's parentId is set from the request
                // rather than read from the entry.
                BrowseNode child = parseMediaEntry(array.getJSONObject(i), requestId, false);
                if (skipContainersWhichAreEmpty  &&  child instanceof Container  &&  ((Container) child).childCount == 0)
                    continue;

                res.children.add(child);
            }

        } catch (JSONException e) {
            Log.w("GarsaVia", "[parseBrowseResponse]", e);
            throw new UnsupportedJsonException(e, json);
        }
        return res;
    }

    /**
     * Dispatches on "type": CONTAINER builds a Container, and ITEM goes on to "fileType" (VIDEO
     * gives a Clip, IMAGE a Movie, AUDIO an Episode2). Any other value throws JSONException. With
     * requestId null, parentId is read from the entry. With forList true only id, title, parentId
     * and thumbnail are read, and a container's childCount keeps its default.
     */
    public static BrowseNode parseMediaEntry(JSONObject item, String requestId, boolean forList)
            throws JSONException
    {
        BrowseNode res;
        String type = item.getString("type");

        if ("CONTAINER".equals(type)) {
            Container container;
            container = new Container();
            container.id = item.getString("id");
            container.title = item.getString("title");
            if (requestId == null)
                container.parentId = item.getString("parentId");
            else
                container.parentId = requestId;

            // A missing thumbnail gives null rather than an empty string.
            container.thumbnailUrl = item.optString("thumbnailUrl", null);
            if (!forList) {
                container.childCount = item.getInt("childCount");
            }

            res = container;

        } else if ("ITEM".equals(type)) {
            String fileType = item.getString("fileType");
            if ("VIDEO".equals(fileType)) {
                Clip clip = new Clip();
                clip.id = item.getString("id");
                clip.title = item.getString("title");
                if (requestId == null)
                    clip.parentId = item.getString("parentId");
                else
                    clip.parentId = requestId;

                clip.thumbnailUrl = item.optString("thumbnailUrl", null);
                if (!forList) {
                    // The video branch is lenient. Beyond id, title and contentUrls, missing
                    // fields get defaults: an empty date, live false and duration 0.
                    clip.releaseDate= item.optString("date");
                    clip.sources = parseMediaUrls(item.getJSONArray("contentUrls"));
                    clip.live = item.optBoolean("live");
                    if (!clip.live)
                        clip.duration = item.optInt("duration");
                    clip.description = item.optString("description", null);
                    // A single "genre" string takes precedence; the "genres" array is read only
                    // when "genre" is absent.
                    if (item.has("genre"))
                        clip.genres.add(item.getString("genre"));
                    else if (item.has("genres")) {
                        JSONArray jsonArray = item.getJSONArray("genres");
                        for (int i = 0; i < jsonArray.length(); i++)
                            clip.genres.add(jsonArray.getString(i));
                    }

                    // A missing contentType is passed on as "UNKNOWN".
                    clip.contentType = Texts.parseContentType(item.optString("contentType", "UNKNOWN"));

                    ArrayList<Clip.Subtitle> subs = null;
                    // Each online identifier becomes a Subtitle. Without the array, subtitles
                    // stays null rather than an empty list.
                    JSONArray onlineIdentifiers = item.optJSONArray("onlineIdentifiers");
                    if (onlineIdentifiers != null) {
                        subs = new ArrayList<>(onlineIdentifiers.length());
                        for (int i = 0, count = onlineIdentifiers.length(); i < count; i++) {
                            Clip.Subtitle sub = new Clip.Subtitle();
                            JSONObject subObj = onlineIdentifiers.getJSONObject(i);
                            sub.onlineDb = Texts.parseOnlineDb(subObj.getString("type"));
                            sub.id = subObj.getString("id");
                            subs.add(sub);
                        }
                    }
                    clip.subtitles = subs;

                    clip.subtitlesUrl = item.optString("subtitlesUrl", null);
                }
                res = clip;

            } else if ("IMAGE".equals(fileType)) {
                Movie movie = new Movie();
                movie.id = item.getString("id");
                movie.title = item.getString("title");
                if (requestId == null)
                    movie.parentId = item.getString("parentId");
                else
                    movie.parentId = requestId;

                movie.thumbnailUrl = item.optString("thumbnailUrl", null);
                if (!forList) {
                    // Unlike videos, images require "date" and throw JSONException when it is
                    // missing.
                    movie.releaseDate = item.getString("date");
                    movie.sources = parseMediaUrls(item.getJSONArray("contentUrls"));
                }
                res = movie;

            } else if ("AUDIO".equals(fileType)) {
                Episode2 track = new Episode2();
                track.id = item.getString("id");
                track.title = item.getString("title");
                if (requestId == null)
                    track.parentId = item.getString("parentId");
                else
                    track.parentId = requestId;

                track.thumbnailUrl = item.optString("thumbnailUrl", null);
                if (!forList) {
                    // The audio branch requires date, contentUrls, live and, for tracks that are
                    // not live, duration. Album and artist fall back to null.
                    track.releaseDate = item.getString("date");
                    track.sources = parseMediaUrls(item.getJSONArray("contentUrls"));
                    track.live = item.getBoolean("live");
                    if (!track.live)
                        track.duration = item.getInt("duration");
                    track.album = item.optString("album", null);
                    track.artist = item.optString("artist", null);
                    if (item.has("genre"))
                        track.genres.add(item.getString("genre"));
                    else if (item.has("genres")) {
                        JSONArray jsonArray = item.getJSONArray("genres");
                        for (int i = 0; i < jsonArray.length(); i++)
                            track.genres.add(jsonArray.getString(i));
                    }
                    // Missing and JSON-null values both leave trackNumber unchanged.
                    if (!item.isNull("originalTrackNumber"))
                        track.trackNumber = item.getInt("originalTrackNumber");
                }
                res = track;

            } else
                throw new JSONException("Unknown value for filetype " + fileType + " in " + item.toString());

        } else {
            throw new JSONException("Unknown value for type "+type+" in "+item.toString());
        }

        return res;
    }

    /**
     * Returns null for null input; otherwise it returns one ContentUrl per element, in order. An
     * unknown "quality" name makes Quality.valueOf throw IllegalArgumentException, which
     * propagates unchanged. Resolution defaults to an empty string and fileSize to 0, while url
     * and transcoded are required.
     */
    public static ArrayList<ContentUrl> parseMediaUrls(JSONArray contentUrls)
            throws JSONException
    {
        if (contentUrls == null)
            return null;

        ArrayList<ContentUrl> res = new ArrayList<ContentUrl>(contentUrls.length());
        for(int i = 0, icount = contentUrls.length(); i < icount; i++) {
            ContentUrl contentUrl = new ContentUrl();
            JSONObject item = contentUrls.getJSONObject(i);
            contentUrl.quality = Quality.valueOf(item.getString("quality"));
            contentUrl.resolution = item.optString("resolution");
            contentUrl.url = item.getString("url");
            contentUrl.transcoded = item.getBoolean("transcoded");
            contentUrl.fileSize = item.optLong("fileSize");
            res.add(contentUrl);
        }
        return res;
    }

    /**
     * httpCode is the HTTP status and errorCode the "errorCode" field (0 when absent). parameters
     * is assigned only when "parameter" is a non-empty array.
     */
    public static PortSettings parseServerResult(HttpResponse response)
            throws ResponseParseException
    {
        PortSettings res;
        // A body that is not JSON fails here with ResponseParseException before any field is read.
        JSONObject obj = createJsonObject(response.body);

        try {
            res = new PortSettings();
            res.httpCode = response.statusCode;
            res.errorCode = obj.optInt("errorCode");
            JSONArray parameter = obj.optJSONArray("parameter");
            if (parameter != null  &&  parameter.length() > 0) {
                res.parameters = new ArrayList<>(parameter.length());
                for (int i = 0; i < parameter.length(); i++)
                    res.parameters.add(parameter.getString(i));
            }

        } catch (JSONException e) {
            Log.w("JsonParser", "[JsonParser:parseServerResult]", e);
            // After the body has parsed, only getString on a parameter element can throw. The
            // exception is wrapped together with the raw body.
            throw new UnsupportedJsonException(e, response.body);
        }

        return res;
    }
}
