/*
 * Writes the overview of the payload given at construction, so several listeners can fill one
 * shared object; each call overwrites the previous value.
 */
package tvdb.parser;

import android.sax.EndTextElementListener;

import model.ReportPayload;

public final class OverviewListener implements EndTextElementListener {
    public final ReportPayload series;

    public OverviewListener(ReportPayload series) {
        this.series = series;
    }

    @Override
    public final void end(String body) {
        // Overview text goes into the overview field, trimmed.
        series.overview = body.trim();
    }
}
