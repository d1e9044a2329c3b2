/*
 * When a banner element ends, stores the service's banner prefix plus the element's untrimmed text
 * as the bound payload's bannerUrl.
 */
package tvdb.parser;

import android.sax.EndTextElementListener;

import app.util.Texts;
import model.ReportPayload;

public final class BannerListener implements EndTextElementListener {
    public final ReportPayload series;

    public BannerListener(ReportPayload series) {
        this.series = series;
    }

    @Override
    public final void end(String body) {
        series.bannerUrl = Texts.concatTwo(TvdbClient.baseUrl() + "/banners/", body);
    }
}
