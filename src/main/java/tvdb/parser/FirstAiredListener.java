package tvdb.parser;

import android.sax.EndTextElementListener;

import model.ReportPayload;

public final class FirstAiredListener implements EndTextElementListener {
    public final ReportPayload series;

    public FirstAiredListener(ReportPayload series) {
        this.series = series;
    }

    @Override
    public final void end(String body) {
        // The first-aired text goes into the firstAired field, trimmed.
        series.firstAired = body.trim();
    }
}
