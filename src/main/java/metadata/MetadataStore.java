/*
 * Reads and writes metadata.db through MetadataDbHelper, mapping rows to and from ReportPayload,
 * MovieRecord and EpisodeRecord. Every read and write method calls open when initialized is false,
 * so the database is created or upgraded on first use, not in the constructor. fillVideoMetadata
 * attaches a found record to a Clip's extraInfo and, for episodes, also pulls the series artwork
 * through findSeriesArtwork; insertVideo writes the same record types back. Query and insert
 * failures are logged through ErrorLogger and become null, false or a skipped write.
 */
package metadata;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.garsavia.App;

import app.content.Clip;
import app.content.ContainerPage;
import app.content.MediaType;
import app.log.ErrorLogger;
import model.ReportPayload;

/**
 * Reads and writes the records kept in metadata.db.
 */
public final class MetadataStore {
  public MetadataDbHelper helper;
  public SQLiteDatabase database;
  public boolean initialized = false;

  public MetadataStore(App app) {
    this.helper = new MetadataDbHelper(app);
  }

  /**
   * Returns null when the page is not VIDEO_SERIES, when no row has exactly that title, or when
   * the query fails. The title column is not copied into the result.
   */
  public ReportPayload findSeries(ContainerPage containerPage) {
    if (!this.initialized) {
      this.open();
    }
    if (containerPage.mediaType == MediaType.VIDEO_SERIES) {
      Cursor cursor;
      try {
        cursor = this.database.query("series", MetadataDbHelper.SERIES_COLUMNS,
                "title = ?", new String[]{containerPage.title}, null, null, null);
      } catch (SQLiteException e) {
        ErrorLogger.logException(e);
        return null;
      }
      // Only the first matching row is read. Fields map by SERIES_COLUMNS position, the same
      // mapping insertSeries writes: for example, firstAired is firstAried and ended is ended == 1.
      if (cursor != null && cursor.moveToFirst()) {
        ReportPayload result = new ReportPayload();
        result.firstAired = cursor.getString(1);
        result.id = cursor.getString(2);
        result.imdbId = cursor.getString(3);
        result.actors = cursor.getString(4);
        result.genres = cursor.getString(5);
        result.overview = cursor.getString(6);
        // Read with getDouble, so a fractional rating stored by insertSeries, such as 7.5, comes
        // back intact even though the column is declared INTEGER.
        result.imdbRating = cursor.getDouble(7);
        result.ended = cursor.getInt(8) == 1;
        result.runtime = cursor.getInt(9);
        result.bannerUrl = cursor.getString(10);
        result.posterUrl = cursor.getString(11);
        result.backdropUrl = cursor.getString(12);
        cursor.close();
        return result;
      }
      if (cursor != null) cursor.close();
    }
    return null;
  }

  /**
   * Only VIDEO_SERIES pages are written. tvdbId is UNIQUE and the conflict mode is REPLACE, so
   * inserting the same id again replaces the old row; a null title or id fails NOT NULL and is
   * only logged.
   */
  public void insertSeries(ContainerPage containerPage, ReportPayload series) {
    if (!this.initialized) {
      open();
    }
    ContentValues values = new ContentValues();
    if (containerPage.mediaType == MediaType.VIDEO_SERIES) {
      values.put("title", containerPage.title);
      values.put("firstAried", series.firstAired);
      values.put("tvdbId", series.id);
      values.put("imdbId", series.imdbId);
      values.put("actors", series.actors);
      values.put("genres", series.genres);
      values.put("overview", series.overview);
      values.put("imdbRating", series.imdbRating);
      values.put("ended", series.ended ? 1 : 0);
      values.put("runtime", series.runtime);
      values.put("bannerUrl", series.bannerUrl);
      values.put("coverUrl", series.posterUrl);
      values.put("backdropUrl", series.backdropUrl);
      try {
        this.database.insertWithOnConflict("series", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
      } catch (SQLiteConstraintException error) {
        ErrorLogger.logException(error);
      } catch (SQLiteException exception) {
        ErrorLogger.logException(exception);
      }
    }
  }

  public boolean fillVideoMetadata(Clip videoTrack) {
    Cursor cursor;
    String[] args;
    String selection;
    if (!this.initialized) {
      this.open();
    }
    // Content type 1 looks up movies and content type 2 looks up episodes; other types return false.
    if (videoTrack.contentType == 1) {
      Clip.Subtitle tmdbSubtitle = videoTrack.findOnlineId(2);
      Clip.Subtitle imdbSubtitle = videoTrack.findOnlineId(1);
      // Key preference: tmdbId, then imdbId, each taken from that subtitle's id field, then
      // title plus year.
      if (tmdbSubtitle != null) {
        selection = "tmdbId = ?";
        args = new String[]{tmdbSubtitle.id};
      } else if (imdbSubtitle != null) {
        selection = "imdbId = ?";
        args = new String[]{imdbSubtitle.id};
      } else {
        selection = "title = ? AND year = ?";
        args = new String[]{videoTrack.title, videoTrack.getYear()};
      }
      try {
        cursor = this.database.query("movies", MetadataDbHelper.MOVIE_COLUMNS,
                selection, args, null, null, null);
      } catch (SQLiteException e) {
        ErrorLogger.logException(e);
        return false;
      }
      // A found row is attached to videoTrack.extraInfo and true is returned; a miss leaves
      // extraInfo untouched.
      if (cursor != null && cursor.moveToFirst()) {
        MovieRecord movieExtraInfo = new MovieRecord();
        movieExtraInfo.tmdbId = cursor.getString(2);
        movieExtraInfo.imdbId = cursor.getString(3);
        movieExtraInfo.actors = cursor.getString(4);
        movieExtraInfo.directors = cursor.getString(5);
        movieExtraInfo.tagline = cursor.getString(6);
        movieExtraInfo.imdbRating = cursor.getDouble(7);
        movieExtraInfo.coverUrl = cursor.getString(8);
        movieExtraInfo.backdropUrl = cursor.getString(9);
        movieExtraInfo.trailerUrl = cursor.getString(10);
        cursor.close();
        videoTrack.extraInfo = movieExtraInfo;
        return true;
      }
      if (cursor != null) cursor.close();
    } else if (videoTrack.contentType == 2) {
      // Episodes are matched only by the id from findOnlineId(3); without that id the method
      // returns false at once.
      Clip.Subtitle episodeSubtitle = videoTrack.findOnlineId(3);
      if (episodeSubtitle == null) {
        return false;
      }
      try {
        cursor = this.database.query(
                "episodes",
                MetadataDbHelper.EPISODE_COLUMNS,
                "episodeId = ?",
                new String[]{episodeSubtitle.id},
                null,
                null,
                null
        );
      } catch (SQLiteException sqle) {
        ErrorLogger.logException(sqle);
        return false;
      }
      if (cursor != null && cursor.moveToFirst()) {
        EpisodeRecord episodeExtraInfo = new EpisodeRecord();
        episodeExtraInfo.episodeId = cursor.getString(0);
        episodeExtraInfo.seriesId = cursor.getString(1);
        episodeExtraInfo.thumbnailUrl = cursor.getString(2);
        cursor.close();
        // Finding a series row for the seriesId sets artworkFetched to true, even if its URLs are
        // null. backdropUrl comes from index 0 and coverUrl from index 2 of findSeriesArtwork's
        // array. With no seriesId or no series row, the flag stays false and both URLs stay null.
        if (episodeExtraInfo.seriesId != null) {
          String[] artwork = this.findSeriesArtwork(episodeExtraInfo.seriesId);
          if (artwork != null) {
            episodeExtraInfo.artworkFetched = true;
            if (artwork.length != 0) {
              episodeExtraInfo.backdropUrl = artwork[0];
              episodeExtraInfo.coverUrl = artwork[2];
            }
          }
        }
        videoTrack.extraInfo = episodeExtraInfo;
        return true;
      }
      if (cursor != null) cursor.close();
    }
    return false;
  }

  // The series' poster, backdrop and banner image addresses.
  public String[] findSeriesArtwork(String seriesId) {
    if (!this.initialized) {
      open();
    }
    Cursor cursor;
    try {
      // The array keeps the selected order backdropUrl, bannerUrl, coverUrl, so index 0 is the
      // backdrop and index 2 the cover.
      cursor = this.database.query("series", new String[]{"backdropUrl", "bannerUrl", "coverUrl"}, "tvdbId = ?", new String[]{seriesId}, null, null, null);
    } catch (SQLiteException e) {
      ErrorLogger.logException(e);
      return null;
    }
    // null means no series has that tvdbId or the query failed; fillVideoMetadata then leaves
    // artworkFetched false.
    if (cursor == null || !cursor.moveToFirst()) {
      if (cursor != null) cursor.close();
      return null;
    }
    String[] artwork = new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)};
    cursor.close();
    return artwork;
  }

  // Adds one movie or episode record.
  public void insertVideo(Clip clip) {
    if (!this.initialized) {
      open();
    }
    ContentValues values = new ContentValues();
    // clip.extraInfo must be a MovieRecord for content type 1 and an EpisodeRecord for type 2, or the cast
    // throws.
    if (clip.contentType == 1) {
      // tmdbId is UNIQUE and the conflict mode is REPLACE, so a second insert with the same tmdbId
      // replaces the stored movie. A null tmdbId, title or year fails NOT NULL and is logged
      // without being written.
      MovieRecord movieExtraInfo = (MovieRecord) clip.extraInfo;
      values.put("title", clip.title);
      values.put("year", clip.getYear());
      values.put("tmdbId", movieExtraInfo.tmdbId);
      values.put("imdbId", movieExtraInfo.imdbId);
      values.put("actors", movieExtraInfo.actors);
      values.put("directors", movieExtraInfo.directors);
      values.put("tagline", movieExtraInfo.tagline);
      values.put("imdbRating", movieExtraInfo.imdbRating);
      values.put("coverUrl", movieExtraInfo.coverUrl);
      values.put("backdropUrl", movieExtraInfo.backdropUrl);
      values.put("trailerUrl", movieExtraInfo.trailerUrl);
      try {
        database.insertWithOnConflict("movies", null, values, SQLiteDatabase.CONFLICT_REPLACE);
      } catch (SQLiteConstraintException sqliteConstraintException) {
        ErrorLogger.logException(sqliteConstraintException);
      } catch (SQLiteException sqliteException) {
        ErrorLogger.logException(sqliteException);
      }
    } else if (clip.contentType == 2) {
      // Episodes likewise replace any row with the same episodeId; content types other than 1 and
      // 2 write nothing.
      EpisodeRecord episodeExtraInfo = (EpisodeRecord) clip.extraInfo;
      values.put("episodeId", episodeExtraInfo.episodeId);
      values.put("seriesId", episodeExtraInfo.seriesId);
      values.put("thumnailUrl", episodeExtraInfo.thumbnailUrl);
      try {
        database.insertWithOnConflict("episodes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
      } catch (SQLiteConstraintException exception) {
        ErrorLogger.logException(exception);
      } catch (SQLiteException exception) {
        ErrorLogger.logException(exception);
      }
    }
  }

  /**
   * The first call to getWritableDatabase may run MetadataDbHelper.onCreate or onUpgrade. The
   * database is stored before initialized is set, so once the flag is true the database is there.
   * Calls from several threads run one at a time.
   */
  public synchronized void open() {
    this.database = this.helper.getWritableDatabase();
    this.initialized = true;
  }
}
