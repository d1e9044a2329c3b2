/*
 * Defines the schema of metadata.db, version 6, with movies, episodes and series tables, and
 * deletes cached online images when an older database is upgraded. The column arrays fix the order
 * in which MetadataStore reads cursor columns by index, so they must match both the CREATE
 * statements and those readers. purgeImages reads one URL column and deletes the matching files
 * from OnlineMetadataCache/all. ImageLoader gives ImageDownloader that same directory for online
 * images.
 */
package metadata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garsavia.App;

import java.io.File;

import app.log.ErrorLogger;
import app.util.Texts;

public final class MetadataDbHelper extends SQLiteOpenHelper {
    public static final String[] MOVIE_COLUMNS = new String[]{"title", "year", "tmdbId", "imdbId", "actors", "directors", "tagline", "imdbRating", "coverUrl", "backdropUrl", "trailerUrl"};
    /**
     * thumnailUrl and firstAried are the actual column names and must be used exactly as written.
     */
    public static final String[] EPISODE_COLUMNS = new String[]{"episodeId", "seriesId", "thumnailUrl"};
    public static final String [] SERIES_COLUMNS = new String [] { "title", "firstAried", "tvdbId", "imdbId", "actors", "genres", "overview", "imdbRating", "ended", "runtime", "bannerUrl", "coverUrl", "backdropUrl" };

    /**
     * Each non-null value names a file by the decimal String hash of the URL; for example, a URL
     * whose hashCode is 12345 deletes OnlineMetadataCache/all/12345. Null values are logged and
     * skipped, and nothing is deleted if the directory does not exist.
     */
    public static void purgeImages(String table, String column, SQLiteDatabase database) {
        Cursor cursor;
        String imageHashCode;
        try {
            // A missing table or column raises SQLiteException here; it is logged and the purge
            // ends without deleting anything.
            cursor = database.query(table, new String[]{column}, null, null, null, null, null);
        } catch (SQLiteException e) {
            Log.e("MetadataDBHelper", "[purgeImagesFromOnlineImageCache]", e);
            return;
        }
        File onlineImageCacheDir = ErrorLogger.getCacheDir("OnlineMetadataCache/all");
        if (cursor != null && onlineImageCacheDir.exists()) {
            int entriesCount = cursor.getCount();
            while (cursor.moveToNext()) {
                String imageUrl = cursor.getString(0);
                if (imageUrl != null) {
                    imageHashCode = String.valueOf(imageUrl.hashCode());
                    Log.w("MetadataDBHelper", Texts.newBuilderWith("[purgeImagesFromOnlineImageCache] Deleting entry number : ").append(cursor.getPosition()).append("/").append(entriesCount).append(" (").append(imageHashCode).append(")").toString());
                    new File(onlineImageCacheDir, imageHashCode).delete();
                } else {
                    Log.w("MetadataDBHelper", Texts.newBuilderWith("[purgeImagesFromOnlineImageCache] Skipping entry number : ").append(cursor.getPosition()).append("/").append(entriesCount).toString());
                }
            }
        }
        // The cursor is closed whether or not the directory existed.
        if (cursor != null) cursor.close();
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE movies (title TEXT NOT NULL, year INTEGER NOT NULL, tmdbId TEXT UNIQUE NOT NULL, imdbId TEXT, actors TEXT, directors TEXT, tagline TEXT, imdbRating INTEGER, coverUrl TEXT, backdropUrl TEXT, trailerUrl TEXT);");
        database.execSQL("CREATE TABLE episodes (episodeId TEXT UNIQUE NOT NULL, seriesId TEXT, thumnailUrl TEXT);");
        database.execSQL("CREATE TABLE series (title TEXT NOT NULL, firstAried TEXT, tvdbId TEXT UNIQUE NOT NULL, imdbId TEXT, actors TEXT, genres TEXT, overview TEXT, imdbRating INTEGER, ended INTEGER, runtime INTEGER, bannerUrl TEXT, coverUrl TEXT, backdropUrl TEXT)");
    }

    public MetadataDbHelper(App context) {
        // SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is
        // below 6.
        super(context, "metadata.db", null, 6);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w("MetadataDBHelper", "[onUpgrade] Upgrading database from version " + oldVersion + " to " + newVersion);
        // The blocks are cumulative and run in order. A version 1 database first creates episodes
        // and series, then passes through every later block.
        if (oldVersion < 2) {
            Log.w("MetadataDBHelper", "[onUpgrade] Creating EPISODES table");
            database.execSQL("CREATE TABLE episodes (episodeId TEXT UNIQUE NOT NULL, seriesId TEXT, thumnailUrl TEXT);");
            Log.w("MetadataDBHelper", "[onUpgrade] Creating SERIES table");
            database.execSQL("CREATE TABLE series (title TEXT NOT NULL, firstAried TEXT, tvdbId TEXT UNIQUE NOT NULL, imdbId TEXT, actors TEXT, genres TEXT, overview TEXT, imdbRating INTEGER, ended INTEGER, runtime INTEGER, bannerUrl TEXT, coverUrl TEXT, backdropUrl TEXT)");
        }
        if (oldVersion < 3) {
            Log.w("GarsaVia", "[onUpgrade] Deleting BACKDROP images from the MOVIES table");
            purgeImages("movies", "backdropUrl", database);
        }
        if (oldVersion < 4) {
            Log.w("GarsaVia", "[onUpgrade] Deleting COVER images from the MOVIES table");
            purgeImages("movies", "coverUrl", database);
            Log.w("GarsaVia", "[onUpgrade] Deleting BANNER images from the SERIES table");
            purgeImages("series", "bannerUrl", database);
            Log.w("GarsaVia", "[onUpgrade] Deleting THUMBNAIL images from the EPISODES table");
            purgeImages("episodes", "thumnailUrl", database);
        }
        if (oldVersion < 5) {
            Log.w("GarsaVia", "[onUpgrade] Deleting BACKDROP images from the MOVIES table");
            purgeImages("movies", "backdropUrl", database);
            Log.w("GarsaVia", "[onUpgrade] Deleting BACKDROP images from the SERIES table");
            purgeImages("series", "backdropUrl", database);
        }
        // Runs after the purges, which need the episodes and series rows to find their URLs. From
        // version 3, for example, covers, banners, thumbnails and backdrops are purged, then every
        // row of both tables is deleted.
        if (oldVersion < 6) {
            database.delete("episodes", null, null);
            database.delete("series", null, null);
        }
    }

    @Override
    public final void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
    }
}
