/*
 * Sets the bound payload's name to the element's trimmed text when that element ends; the payload
 * is fixed at construction.
 */
package tvdb.parser;

import android.sax.EndTextElementListener;

import model.ReportPayload;

public final class SeriesNameListener implements EndTextElementListener {
    public final ReportPayload series;

    public SeriesNameListener(ReportPayload series) {
        this.series = series;
    }

    @Override
    public final void end(String body) {
        series.name = body.trim();
    }
}
