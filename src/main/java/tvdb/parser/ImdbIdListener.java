package tvdb.parser;

import android.sax.EndTextElementListener;

import model.ReportPayload;

public final class ImdbIdListener implements EndTextElementListener {
    public final ReportPayload series;

    public ImdbIdListener(ReportPayload series) {
        this.series = series;
    }

    @Override
    public final void end(String body) {
        // The IMDB id goes into the imdbId field, trimmed.
        series.imdbId = body.trim();
    }
}
