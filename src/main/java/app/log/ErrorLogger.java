package app.log;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import app.content.MediaType;
import app.paging.PagingState;
import metadata.MovieRecord;

import com.garsavia.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared across the app: error and event logging, the cache directory layout,
 * container id parsing, stored-password encoding and the online metadata lookups. The database
 * stores PersistentResponseCache, ServerStore and DownloadDatabase extend it to call the logging
 * helpers unqualified.
 */
public class ErrorLogger {
	private static final String TAG = "ErrorLogger";

	/** Separates the levels of a container id, e.g. "V_S^SER1^SEA_2" has the parent "V_S^SER1". */
	private static final char ID_SEPARATOR = '^';

	/** Id of the root container that holds the "A", "I" and "V" containers. */
	private static final String ROOT_ID = "0";

	/** Folder under the cache root that holds the audio player's cached tracks. */
	private static final String AUDIO_CACHE_FOLDER = "AudioCache";

	/** Format of the date columns written by ServerStore. */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String TMDB_API_KEY = "YOUR_TMDB_API_KEY";
	private static final String OMDB_API_KEY = "YOUR_OMDB_API_KEY";

	/** Connect and read timeout of getJson, in milliseconds. */
	private static final int HTTP_TIMEOUT = 15000;

	/** Most actor names kept in a movie record. */
	private static final int MAX_ACTORS = 8;

	/** One cue timing line, e.g. "00:01:02,345 --> 00:01:04,000". A '.' may replace the ','. */
	private static final Pattern SUBTITLE_TIMING = Pattern.compile(
			"(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3}).*");

	// Logging
	// -------

	/**
	 * Logs a caught exception with its stack trace.
	 */
	public static void logException(Throwable throwable) {
		Log.e(TAG, "[logException]", throwable);
	}

	/**
	 * Reports an unexpected but non-fatal condition, e.g. a state the code should not reach.
	 */
	public static void report(Throwable throwable) {
		Log.w(TAG, "[report]", throwable);
	}

	/**
	 * Logs a named value that gives context to later reports, e.g. the response body that failed
	 * to parse under "json".
	 */
	public static void logKeyValue(String key, String value) {
		Log.i(TAG, "[logKeyValue] " + key + " = " + value);
	}

	/**
	 * Logs a user event, e.g. the id of the container being displayed.
	 */
	public static void logEvent(String event, String value) {
		Log.i(TAG, "[logEvent] " + event + " : " + value);
	}

	// Cache directories
	// -----------------

	/**
	 * Root of the app's file caches: the external cache directory when storage is mounted,
	 * otherwise the internal one. Nothing is created here.
	 */
	public static File getRootCacheDir() {
		Context context = App.context;
		File dir = null;
		if (context != null) {
			dir = context.getExternalCacheDir();
			if (dir == null) {
				dir = context.getCacheDir();
			}
		}
		if (dir == null) {
			// Android points java.io.tmpdir at the app's cache directory.
			dir = new File(System.getProperty("java.io.tmpdir"));
		}
		return dir;
	}

	/**
	 * Named cache folder under the cache root, e.g. "ImageCache" or "Videos/MOVIE". Nothing is
	 * created here; see ensureDirectory.
	 */
	public static File getCacheDir(String name) {
		return new File(getRootCacheDir(), name);
	}

	/**
	 * Per-server folder of a named cache, e.g. getCacheDir("ThumbnailCache", databaseId).
	 */
	public static File getCacheDir(String name, String serverId) {
		return new File(getCacheDir(name), serverId);
	}

	/**
	 * Folder of the audio player's cached tracks, the one the hide-music setting marks with
	 * .nomedia.
	 */
	public static File getAudioCacheDirectory() {
		return getCacheDir(AUDIO_CACHE_FOLDER);
	}

	/**
	 * Creates the directory and its parents when it does not exist yet.
	 */
	public static void ensureDirectory(File dir) {
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			Log.w(TAG, "[ensureDirectory] Failed to create : " + dir);
		}
	}

	// Container ids
	// -------------

	/**
	 * Parent of a container id: "V_S^SER1^SEA_2" gives "V_S^SER1", "V_S" gives "V", "V" gives
	 * "0" and "0" gives "".
	 */
	public static String parentIdOf(String id) {
		if (id == null) {
			return null;
		}
		int last = id.lastIndexOf(ID_SEPARATOR);
		if (last >= 0) {
			return id.substring(0, last);
		}
		if (id.length() > 1) {
			return id.substring(0, 1);
		}
		if (id.length() == 1 && !ROOT_ID.equals(id)) {
			return ROOT_ID;
		}
		return "";
	}

	/**
	 * Top-level container an id belongs to, one of the root's children "A", "I" and "V": its first
	 * character.
	 */
	public static String topLevelId(String id) {
		if (id == null || id.length() <= 1) {
			return id;
		}
		return id.substring(0, 1);
	}

	/**
	 * Category container an id lies under, the part before the first '^': "V_M^12" gives "V_M",
	 * and a category id such as "V_LANV" is returned unchanged.
	 */
	public static String normalizeKey(String id) {
		if (id == null) {
			return null;
		}
		int first = id.indexOf(ID_SEPARATOR);
		return first < 0 ? id : id.substring(0, first);
	}

	/**
	 * Key of an object's page token in MediaIndex.keys. Each page keeps its own token, so the key
	 * is the id itself.
	 */
	public static String toKey(String id) {
		return id;
	}

	/**
	 * Media type of a container, worked out from its id. Category ids map by prefix ("V_M" movies,
	 * "V_S" series, "A_A" artists, ...), and deeper ids from their parent's type, e.g. a child of
	 * a series is a season. parentId is only needed for ids outside that scheme. Never null.
	 */
	public static MediaType resolveMediaType(String id, String parentId) {
		if (id == null || id.length() == 0 || ROOT_ID.equals(id)) {
			return MediaType.ROOT;
		}
		if (id.length() == 1) {
			return rootTypeOf(id.charAt(0));
		}
		// The "all songs" container of an artist, real or added by CdsClient.
		if (id.endsWith("^A_A_AS") || id.endsWith("^A_A_AS_VIRTUAL")) {
			return MediaType.AUDIO_ARTIST_ALBUM;
		}
		int last = id.lastIndexOf(ID_SEPARATOR);
		if (last >= 0) {
			return childTypeOf(resolveMediaType(id.substring(0, last), null), id);
		}
		MediaType type = categoryTypeOf(id);
		if (type != null) {
			return type;
		}
		if (parentId != null && parentId.length() > 0 && !parentId.equals(id)) {
			return childTypeOf(resolveMediaType(parentId, null), id);
		}
		return MediaType.ROOT;
	}

	/** Type of the top-level containers "A", "I" and "V". */
	private static MediaType rootTypeOf(char media) {
		switch (media) {
			case 'A':
				return MediaType.AUDIO_ROOT;
			case 'I':
				return MediaType.IMAGE_ROOT;
			case 'V':
				return MediaType.VIDEO_ROOT;
			default:
				return MediaType.ROOT;
		}
	}

	/** Type of a category id directly under a top-level container, or null for an unknown one. */
	private static MediaType categoryTypeOf(String id) {
		boolean folder = (id.length() > 2 && id.startsWith("_F", 1))
				|| (id.length() > 3 && id.startsWith("_OF", 1));
		switch (id.charAt(0)) {
			case 'V':
				if (id.equals("V_M")) return MediaType.VIDEO_MOVIE;
				if (id.startsWith("V_S")) return MediaType.VIDEO_SERIES_LIST;
				if (id.equals("V_LV") || id.equals("V_LA") || id.equals("V_LANV")) return MediaType.VIDEO_LAST_AOV;
				if (id.equals("V_R")) return MediaType.VIDEO_RATINGS_LIST;
				if (folder) return MediaType.VIDEO_FOLDERS;
				if (id.startsWith("V_T")) return MediaType.VIDEO;
				// Genres, directors, actors, years, playlists, ...
				return MediaType.VIDEO_CONTAINER_LIST;
			case 'A':
				if (id.startsWith("A_ALB") || id.startsWith("A_RA") || id.startsWith("A_LAA") || id.startsWith("A_LVA")) {
					return MediaType.AUDIO_ALBUMS;
				}
				if (id.startsWith("A_A") || id.startsWith("AL_A") || id.startsWith("A_C")) return MediaType.AUDIO_ARTISTS;
				if (folder) return MediaType.AUDIO_FOLDERS;
				if (id.startsWith("A_R") || id.startsWith("A_T")) return MediaType.AUDIO;
				return MediaType.AUDIO_CONTAINER_LIST;
			case 'I':
				return MediaType.IMAGE;
			default:
				return null;
		}
	}

	/** Type of a container whose parent has the given type. */
	private static MediaType childTypeOf(MediaType parentType, String id) {
		switch (parentType) {
			case ROOT:
				return id.length() == 1 ? rootTypeOf(id.charAt(0)) : MediaType.ROOT;
			case VIDEO_SERIES_LIST:
				return MediaType.VIDEO_SERIES;
			case VIDEO_SERIES:
				return MediaType.VIDEO_SEASON;
			case VIDEO_FOLDERS:
				return MediaType.VIDEO_FOLDERS;
			case VIDEO_ROOT:
			case VIDEO:
			case VIDEO_CONTAINER_LIST:
			case VIDEO_LAST_AOV:
			case VIDEO_MOVIE:
			case VIDEO_SEASON:
			case VIDEO_RATINGS_LIST:
				return MediaType.VIDEO;
			case AUDIO_ARTISTS:
				return MediaType.AUDIO_ARTIST;
			case AUDIO_ARTIST:
				return MediaType.AUDIO_ARTIST_ALBUM;
			case AUDIO_ALBUMS:
				return MediaType.AUDIO_ALBUM;
			case AUDIO_FOLDERS:
				return MediaType.AUDIO_FOLDERS;
			case AUDIO_ROOT:
			case AUDIO:
			case AUDIO_ALBUM:
			case AUDIO_ARTIST_ALBUM:
			case AUDIO_CONTAINER_LIST:
				return MediaType.AUDIO;
			case IMAGE_ROOT:
			case IMAGE:
				return MediaType.IMAGE;
			default:
				return MediaType.ROOT;
		}
	}

	// Database values
	// ---------------

	/**
	 * Reads a date column written in DATE_FORMAT. A missing column, a null value or an unparsable
	 * one gives null.
	 */
	public static Date getDate(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		if (index == -1 || cursor.isNull(index)) {
			return null;
		}
		String value = cursor.getString(index);
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(value);
		} catch (ParseException e) {
			Log.w(TAG, "[getDate] Unparsable " + column + " : " + value, e);
			return null;
		}
	}

	/**
	 * Encodes the first length bytes of a password for the servers table, as Base64 without line
	 * breaks. decodePassword reverses it.
	 */
	public static String encodePassword(byte[] data, int length) throws IOException {
		if (data == null || length < 0 || length > data.length) {
			throw new IOException("Invalid password data");
		}
		return Base64.encodeToString(data, 0, length, Base64.NO_WRAP);
	}

	/**
	 * Decodes a password stored by encodePassword. Characters outside the Base64 alphabet are
	 * skipped; a malformed value, e.g. one of the wrong length, throws IOException.
	 */
	public static byte[] decodePassword(String encoded) throws IOException {
		if (encoded == null) {
			throw new IOException("No password data");
		}
		try {
			return Base64.decode(encoded, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid password data", e);
		}
	}

	/**
	 * Returns the bytes of the input unchanged. Nothing is decoded here, so a caller gets back the
	 * text it passed in (empty for null).
	 */
	public static byte[] decode(String input) throws IOException {
		if (input == null) {
			return new byte[0];
		}
		return input.getBytes("UTF-8");
	}

	// Network
	// -------

	/**
	 * Whether the device has a connected network.
	 */
	public static boolean isOnline() {
		Context context = App.context;
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Blocking HTTP GET of a JSON object. Any network, HTTP status or parse failure is logged and
	 * gives null.
	 */
	public static JSONObject getJson(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(HTTP_TIMEOUT);
			connection.setReadTimeout(HTTP_TIMEOUT);
			connection.setRequestProperty("Accept", "application/json");
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "[getJson] HTTP " + status + " for : " + withoutQuery(url));
				return null;
			}
			return new JSONObject(readAll(connection.getInputStream()));
		} catch (IOException e) {
			Log.w(TAG, "[getJson] Request failed : " + withoutQuery(url), e);
			return null;
		} catch (JSONException e) {
			Log.w(TAG, "[getJson] Invalid JSON from : " + withoutQuery(url), e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Blocking lookup of a movie on TMDB by TMDB id or IMDb id ("tt..."), with cast, directors and
	 * trailer. imdbRating is left at 0 for fetchRating. Null when not found or offline.
	 */
	public static MovieRecord fetchMovie(String id) {
		if (isBlank(id)) {
			return null;
		}
		String tmdbId = id.trim();
		if (tmdbId.startsWith("tt")) {
			JSONObject found = getJson(setting("movieDbBaseUrl", "http://api.themoviedb.org") + "/3/find/" + urlEncode(tmdbId) + "?api_key=" + TMDB_API_KEY
					+ "&external_source=imdb_id");
			JSONArray results = found == null ? null : found.optJSONArray("movie_results");
			JSONObject first = results == null ? null : results.optJSONObject(0);
			tmdbId = first == null ? null : text(first, "id");
			if (tmdbId == null) {
				return null;
			}
		}

		JSONObject movie = getJson(setting("movieDbBaseUrl", "http://api.themoviedb.org") + "/3/movie/" + urlEncode(tmdbId) + "?api_key=" + TMDB_API_KEY
				+ "&append_to_response=credits,videos");
		if (movie == null) {
			return null;
		}

		MovieRecord record = new MovieRecord();
		record.tmdbId = text(movie, "id");
		record.imdbId = text(movie, "imdb_id");
		record.tagline = text(movie, "tagline");
		String poster = text(movie, "poster_path");
		if (poster != null) {
			record.coverUrl = setting("movieImageBaseUrl", "https://image.tmdb.org") + "/t/p/w500" + poster;
		}
		String backdrop = text(movie, "backdrop_path");
		if (backdrop != null) {
			record.backdropUrl = setting("movieImageBaseUrl", "https://image.tmdb.org") + "/t/p/w1280" + backdrop;
		}

		JSONObject credits = movie.optJSONObject("credits");
		if (credits != null) {
			StringBuilder actors = new StringBuilder();
			JSONArray cast = credits.optJSONArray("cast");
			for (int i = 0, added = 0; cast != null && i < cast.length() && added < MAX_ACTORS; i++) {
				JSONObject person = cast.optJSONObject(i);
				String name = person == null ? null : text(person, "name");
				if (name != null) {
					appendListItem(actors, name);
					added++;
				}
			}
			StringBuilder directors = new StringBuilder();
			JSONArray crew = credits.optJSONArray("crew");
			for (int i = 0; crew != null && i < crew.length(); i++) {
				JSONObject person = crew.optJSONObject(i);
				String name = person == null ? null : text(person, "name");
				if (name != null && "Director".equals(text(person, "job"))) {
					appendListItem(directors, name);
				}
			}
			record.actors = actors.length() > 0 ? actors.toString() : null;
			record.directors = directors.length() > 0 ? directors.toString() : null;
		}

		JSONObject videos = movie.optJSONObject("videos");
		JSONArray clips = videos == null ? null : videos.optJSONArray("results");
		for (int i = 0; clips != null && i < clips.length(); i++) {
			JSONObject clip = clips.optJSONObject(i);
			if (clip != null && "YouTube".equals(text(clip, "site")) && "Trailer".equals(text(clip, "type"))
					&& text(clip, "key") != null) {
				record.trailerUrl = "https://www.youtube.com/watch?v=" + text(clip, "key");
				break;
			}
		}
		return record;
	}

	/**
	 * Blocking lookup of the IMDb rating (0 to 10) of a movie or series by its IMDb id. 0 means no
	 * rating: a blank id, no network, or no rating known.
	 */
	public static double fetchRating(String imdbId) {
		if (isBlank(imdbId)) {
			return 0;
		}
		JSONObject json = getJson(setting("ratingBaseUrl", "https://www.omdbapi.com") + "/?i=" + urlEncode(imdbId.trim()) + "&apikey=" + OMDB_API_KEY);
		String rating = json == null ? null : text(json, "imdbRating");
		if (rating == null) {
			return 0;
		}
		try {
			return Double.parseDouble(rating);
		} catch (NumberFormatException e) {
			// "N/A" when the title has no rating yet.
			return 0;
		}
	}

	// Subtitles
	// ---------

	/**
	 * Parses SubRip (.srt) subtitles, read as UTF-8, into cues keyed by start time. Start and end
	 * are in milliseconds, and a cue's lines are joined with "<br/>" for Html.fromHtml. A line that
	 * is neither a cue number nor a timing where a cue should start throws
	 * IllegalArgumentException. The stream is closed.
	 */
	public static TreeMap<Integer, PagingState> parseSubtitles(InputStream in) throws IOException {
		TreeMap<Integer, PagingState> cues = new TreeMap<>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			PagingState cue = null;
			StringBuilder text = null;
			boolean firstLine = true;
			String line;
			while ((line = reader.readLine()) != null) {
				if (firstLine && line.length() > 0 && line.charAt(0) == '\uFEFF') {
					line = line.substring(1);
				}
				firstLine = false;
				line = line.trim();

				if (line.length() == 0) {
					addCue(cues, cue, text);
					cue = null;
				} else if (cue == null) {
					Matcher timing = SUBTITLE_TIMING.matcher(line);
					if (timing.matches()) {
						cue = new PagingState();
						cue.start = toMillis(timing, 1);
						cue.end = toMillis(timing, 5);
						text = new StringBuilder();
					} else if (!isCueNumber(line)) {
						throw new IllegalArgumentException("Unexpected subtitle line : " + line);
					}
				} else {
					if (text.length() > 0) {
						text.append("<br/>");
					}
					text.append(line);
				}
			}
			addCue(cues, cue, text);
		} finally {
			reader.close();
		}
		return cues;
	}

	/** Adds a finished cue; one with no text is dropped, and one sharing a start joins its text. */
	private static void addCue(TreeMap<Integer, PagingState> cues, PagingState cue, StringBuilder text) {
		if (cue == null || text == null || text.length() == 0) {
			return;
		}
		PagingState existing = cues.get(cue.start);
		if (existing != null) {
			existing.token = existing.token + "<br/>" + text;
			existing.end = Math.max(existing.end, cue.end);
		} else {
			cue.token = text.toString();
			cues.put(cue.start, cue);
		}
	}

	private static boolean isCueNumber(String line) {
		for (int i = 0; i < line.length(); i++) {
			if (!Character.isDigit(line.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** Milliseconds of the timing groups from group on: hours, minutes, seconds, fraction. */
	private static int toMillis(Matcher timing, int group) {
		int hours = Integer.parseInt(timing.group(group));
		int minutes = Integer.parseInt(timing.group(group + 1));
		int seconds = Integer.parseInt(timing.group(group + 2));
		String fraction = timing.group(group + 3);
		// "5" is half a second, like "500".
		int millis = Integer.parseInt((fraction + "00").substring(0, 3));
		return ((hours * 60 + minutes) * 60 + seconds) * 1000 + millis;
	}

	// Internal helpers
	// ----------------

	/**
	 * An outside service's address, from the setting of that name (runs and tests point it at
	 * this machine).
	 */
	private static String setting(String key, String defaultUrl) {
		Context context = App.context;
		return context == null ? defaultUrl
				: PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultUrl);
	}

	private static String readAll(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			StringBuilder body = new StringBuilder();
			char[] buffer = new char[4096];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				body.append(buffer, 0, count);
			}
			return body.toString();
		} finally {
			reader.close();
		}
	}

	/** The URL without its query, so API keys stay out of the log. */
	private static String withoutQuery(String url) {
		if (url == null) {
			return null;
		}
		int query = url.indexOf('?');
		return query < 0 ? url : url.substring(0, query);
	}

	private static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** A JSON value as text, or null when it is missing, null or blank. */
	private static String text(JSONObject json, String name) {
		if (json.isNull(name)) {
			return null;
		}
		String value = json.optString(name, null);
		return isBlank(value) ? null : value;
	}

	private static void appendListItem(StringBuilder list, String item) {
		if (list.length() > 0) {
			list.append(", ");
		}
		list.append(item);
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}
}
