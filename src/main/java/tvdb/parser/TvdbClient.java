/*
 * Queries the TVDB service's XML API over HTTP and turns its responses into model objects. Each
 * public fetch builds a URL from the preference-configured base address, the static apiKey and the
 * optional language, and registers android.sax listeners on a Data root. It then hands the root's
 * content handler to parseXml, which streams and parses the response on the calling thread. During
 * parsing the listeners write into one shared object, which the fetch returns once parsing ends.
 * URL, network and parse failures surface as the unchecked TvdbException.
 */
package tvdb.parser;

import android.preference.PreferenceManager;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.garsavia.App;

import app.util.Texts;
import app.util3.AppUtils;
import model.BannerInfo;
import model.ReportPayload;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.ContentHandler;

public final class TvdbClient {
    /**
     * Optional language code; when it is null, searches send no language parameter and the id
     * fetches get no "/<language>.xml" suffix.
     */
    public static String language;
    /**
     * Placed as a path segment in the episode and series URLs; searchSeries does not use it.
     */
    public static String apiKey;
    public static Locale locale;

    /**
     * The service's address, from the "tvdbBaseUrl" setting; banner paths are taken relative to
     * its "/banners/".
     */
    public static String baseUrl() {
        // Read from the default shared preferences on every call, so a changed setting applies to
        // the next request built; the public site is the fallback.
        return PreferenceManager.getDefaultSharedPreferences(App.context).getString("tvdbBaseUrl", "https://thetvdb.com");
    }

    /**
     * Returns one ReportPayload per Series element, in document order, or an empty list when the
     * response has no Series elements.
     */
    static public ArrayList searchSeries(String series) {
        URL getSeriesUrl;
        try {
            String url = baseUrl() + "/api/GetSeries.php?seriesname=";
            url = url + URLEncoder.encode(series, "UTF-8");
            url = url + (language != null ? "&language=" + language : "");
            getSeriesUrl = new URL(url);
        } catch (Exception e) {
            // Encoding errors and malformed-URL errors are wrapped alike, so callers only need to
            // catch TvdbException.
            throw new TvdbException(e);
        }

        ArrayList matchingSeries = new ArrayList();
        // One mutable holder is reused for every Series element. SeriesCollector clears it after
        // each one, so a field missing from a later Series stays null.
        final ReportPayload currentSeries = new ReportPayload();
        RootElement data = new RootElement("Data");
        Element seriesNode = data.getChild("Series");
        // Child elements end before their parent, so the field listeners fill currentSeries before
        // SeriesCollector copies it and clears it.
        seriesNode.setEndElementListener(new SeriesCollector(matchingSeries, currentSeries));
        seriesNode.getChild("seriesid").setEndTextElementListener(new SeriesIdListener(currentSeries));
        seriesNode.getChild("banner").setEndTextElementListener(new BannerListener(currentSeries));
        seriesNode.getChild("SeriesName").setEndTextElementListener(new SeriesNameListener(currentSeries));
        seriesNode.getChild("Overview").setEndTextElementListener(new OverviewListener(currentSeries));
        seriesNode.getChild("FirstAired").setEndTextElementListener(new FirstAiredListener(currentSeries));
        seriesNode.getChild("IMDB_ID").setEndTextElementListener(new ImdbIdListener(currentSeries));
        parseXml(getSeriesUrl, data.getContentHandler());
        return matchingSeries;
    }

    static public BannerInfo fetchEpisodeInfo(String id) {
        URL getEpisodeUrl;
        try {
            // For id 123 with language "en" this builds base + "/api/" + apiKey +
            // "/episodes/123/en.xml"; with no language the path ends at the id.
            String url = baseUrl() + "/api/" + apiKey + "/episodes/" + id;
            url += language != null ? "/" + language + ".xml" : "";
            getEpisodeUrl = new URL(url);
        } catch (Exception e) {
            throw new TvdbException(e);
        }

        // Filled in place by the two listeners below; fields whose elements are absent keep their
        // defaults.
        final BannerInfo episodeInfo = new BannerInfo();
        RootElement data = new RootElement("Data");
        Element episodeNode = data.getChild("Episode");
        episodeNode.getChild("filename").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // A blank or missing filename leaves bannerUrl unset instead of pointing it at the
                // bare banners folder.
                if (body != null && !body.trim().equals("")) {
                    episodeInfo.bannerUrl = Texts.concatTwo(baseUrl() + "/banners/", body);
                }

            }
        });

        episodeNode.getChild("seriesid").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                episodeInfo.seriesId = body;
            }
        });

        parseXml(getEpisodeUrl, data.getContentHandler());
        return episodeInfo;
    }

    /**
     * With a null currentSeries, builds a new payload whose id comes from the argument and whose
     * other fields come from the response; otherwise fills only actors, genres, status, runtime,
     * fanart and poster into the given object and returns that same object.
     */
    static public ReportPayload fetchSeriesInfo(String id, ReportPayload currentSeries) {
        URL getSeriesUrl;
        try {
            String url = baseUrl() + "/api/" + apiKey + "/series/" + id;
            url += language != null ? "/" + language + ".xml" : "";
            getSeriesUrl = new URL(url);
        } catch (Exception e) {
            throw new TvdbException(e);
        }

        // When merging into an existing series, keep its basic fields
        final ReportPayload seriesToReturn = currentSeries == null ? new ReportPayload() : currentSeries;
        RootElement data = new RootElement("Data");
        Element seriesNode = data.getChild("Series");

        if (currentSeries == null) {
            seriesToReturn.id = id;

            seriesNode.getChild("banner").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    // Field mapping: banner goes to bannerUrl, Overview to overview, FirstAired to
                    // firstAired, IMDB_ID to imdbId.
                    seriesToReturn.bannerUrl = Texts.concatTwo(baseUrl() + "/banners/", body);
                }
            });

            seriesNode.getChild("SeriesName").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    seriesToReturn.name = body.trim();
                }
            });

            seriesNode.getChild("Overview").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    seriesToReturn.overview = body.trim();
                }
            });

            seriesNode.getChild("FirstAired").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    seriesToReturn.firstAired = body.trim();
                }
            });

            seriesNode.getChild("IMDB_ID").setEndTextElementListener(new EndTextElementListener() {
                public void end(String body) {
                    seriesToReturn.imdbId = body.trim();
                }
            });
        }

        seriesNode.getChild("Actors").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                seriesToReturn.actors = body;
            }
        });

        seriesNode.getChild("Genre").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                seriesToReturn.genres = body;
            }
        });

        seriesNode.getChild("Status").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Only the exact text "Ended" sets true; "Continuing", blank text or differently
                // cased text sets false.
                seriesToReturn.ended = "Ended".equals(body);
            }
        });

        seriesNode.getChild("Runtime").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Empty text leaves runtime unset. Non-numeric text throws; it propagates out of
                // Xml.parse and parseXml wraps it, failing the whole fetch.
                if (!body.trim().equals("")) seriesToReturn.runtime = Integer.parseInt(body);
            }
        });

        seriesNode.getChild("fanart").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                // Same prefixing as the banner: a body of "fanart/x.jpg" becomes base +
                // "/banners/fanart/x.jpg".
                seriesToReturn.backdropUrl = Texts.concatTwo(baseUrl() + "/banners/", body);
            }
        });

        seriesNode.getChild("poster").setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                seriesToReturn.posterUrl = Texts.concatTwo(baseUrl() + "/banners/", body);
            }
        });

        parseXml(getSeriesUrl, data.getContentHandler());
        return seriesToReturn;
    }

    /**
     * Fetches url and feeds the response body to handler on the calling thread, returning only
     * after the whole document has been parsed.
     */
    static public void parseXml(URL url, ContentHandler handler) {
        HttpURLConnection urlConnection = null;
        InputStream in = null;

        try {
            urlConnection = (HttpURLConnection)url.openConnection();
            // Allows up to 25 s to connect and 90 s of waiting on each read before the call fails
            // with a timeout.
            urlConnection.setConnectTimeout(25000);
            urlConnection.setReadTimeout(90000);
            in = urlConnection.getInputStream();
            Xml.parse(in, Xml.Encoding.UTF_8, handler);
        } catch (Exception e) {
            throw new TvdbException(e);
        } finally {
            // Runs on success and on failure; in may still be null here when connecting failed.
            AppUtils.closeQuietly(in);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Unchecked, so callers of the fetch methods are not forced to catch it; its cause holds the
     * exception that was wrapped.
     */
    static public final class TvdbException extends RuntimeException {
        public TvdbException(Exception e) {
            super(e);
        }
    }
}
