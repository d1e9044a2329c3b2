package tvdb.parser;

import android.sax.EndElementListener;

import model.ReportPayload;

import java.util.ArrayList;
import java.util.List;

public final class SeriesCollector implements EndElementListener {
    public final List seriesList;
    public final ReportPayload series;

    public SeriesCollector(ArrayList matchingSeries, ReportPayload currentSeries) {
        this.seriesList = matchingSeries;
        this.series = currentSeries;
    }

    @Override
    public final void end() {
        // Adds a new payload built from the shared holder, then clears the fields the search sets
        // before the holder is reused for the next Series element.
        seriesList.add(new ReportPayload(series));
        series.id = series.name = series.bannerUrl = series.overview = series.firstAired = series.imdbId = null;
    }
}
