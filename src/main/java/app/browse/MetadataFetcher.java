/*
 * Loads series metadata for a SeriesBrowseFragment on a worker thread and hands it to the
 * fragment. Unless forceRefresh is set, it first checks the local metadata store and stops there
 * on a hit. Otherwise it searches by the response title, takes the first hit, fetches full info,
 * adds a rating and formats fields, and saves the result to the store. Either way it sets
 * owner.loadedSeries off the UI thread and then calls bindSeriesData through runOnUiThread,
 * because views may only be touched on the UI thread.
 */
package app.browse;

import com.garsavia.App;

import app.log.ErrorLogger;
import model.ReportPayload;
import text.format.PipeListFormatter;
import tvdb.parser.TvdbClient;

import java.util.ArrayList;

public final class MetadataFetcher implements Runnable {

    public final SeriesBrowseFragment owner;
    public final boolean forceRefresh;

    public MetadataFetcher(SeriesBrowseFragment owner, boolean forceRefresh) {
        this.owner = owner;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void run() {
        try {
            // Check local storage.
            if (!forceRefresh) {
                ReportPayload data = App.instance.metadataStore.findSeries(owner.response);

                if (data != null) {
                    owner.loadedSeries = data;

                    owner.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            owner.bindSeriesData();
                        }
                    });

                    // Returning here means a cached series causes no network search at all.
                    return;
                }
            }

            // Look the series up by its title.
            ReportPayload match = null;

            try {
                // An empty result list or a TvdbException leaves match null, so nothing is bound
                // and the fragment keeps what it already shows.
                ArrayList<ReportPayload> thetvdbResults = TvdbClient.searchSeries(owner.response.title);
                if (!thetvdbResults.isEmpty()) {
                    match = thetvdbResults.get(0);
                }
            } catch (TvdbClient.TvdbException e) {
                // Ignored.
            }

            if (match != null) {
                ReportPayload real = null;

                try {
                    // real is assigned only after fetch, rating and formatting all finish, so a
                    // TvdbException from any of them leaves real null and nothing is stored or
                    // bound.
                    ReportPayload fetched = TvdbClient.fetchSeriesInfo(match.id, match);
                    fetched.imdbRating = ErrorLogger.fetchRating(fetched.imdbId);
                    PipeListFormatter.formatFields(fetched);
                    real = fetched;
                } catch (TvdbClient.TvdbException e) {
                    // Ignored.
                }

                if (real != null) {
                    owner.loadedSeries = real;
                    // Keyed by owner.response, so the next non-forced run finds this entry in
                    // findSeries and skips the network.
                    App.instance.metadataStore.insertSeries(owner.response, real);

                    owner.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            owner.bindSeriesData();
                        }
                    });
                }
            }
        } catch (NullPointerException e) {
            // The fragment may be detached while this runs; ignore.
        }
    }
}
