/*
 * Stores an element's text as the bound payload's id exactly as received, untrimmed, unlike the
 * name and overview listeners.
 */
package tvdb.parser;

import android.sax.EndTextElementListener;

import model.ReportPayload;

public final class SeriesIdListener implements EndTextElementListener {
    public final ReportPayload series;

    public SeriesIdListener(ReportPayload currentSeries) {
        this.series = currentSeries;
    }

    @Override
    public final void end(String body) {
        series.id = body;
    }
}
