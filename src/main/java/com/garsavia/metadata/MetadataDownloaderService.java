/*
 * Background worker that answers artwork requests for a series: an intent carrying type 10, a
 * series id and a Messenger gets back banner, backdrop and poster URLs. Artwork already stored is
 * returned at once. Otherwise the series info is fetched, given a rating, formatted and stored,
 * and its URLs are sent. Requests run one at a time on the service's worker thread, and sendResult
 * is the single point that replies to the caller.
 */
package com.garsavia.metadata;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.content.ContainerPage;
import app.content.MediaType;
import app.log.ErrorLogger;

import com.garsavia.App;

import model.ReportPayload;

import text.format.PipeListFormatter;

import tvdb.parser.TvdbClient;

public class MetadataDownloaderService extends IntentService {
  public MetadataDownloaderService() {
    super("MetadataDownloaderService");
  }

  @Override public final void onHandleIntent(Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras == null) {
      return;
    }
    // Intents without a type get -1, and any type other than 10 is ignored, so no reply is sent.
    int containerType = extras.getInt("type", -1);
    // TVDB series
    if (10 == containerType) {
      String seriesId = extras.getString("id");
      String[] artwork = App.instance.metadataStore.findSeriesArtwork(seriesId);
      // Artwork already in the store is sent at once, with no fetch. The store gives backdrop,
      // banner, cover, so the first two swap into sendResult's order.
      if (null != artwork) {
        sendResult(extras, seriesId, new String[]{artwork[1], artwork[0], artwork[2]});
        return;
      }

      ReportPayload info = null;
      try {
        ReportPayload fetched = TvdbClient.fetchSeriesInfo(seriesId, null);
        fetched.imdbRating = ErrorLogger.fetchRating(fetched.imdbId);
        PipeListFormatter.formatFields(fetched);
        info = fetched;
      } catch (TvdbClient.TvdbException e) {
        // silently fail
      }

      // A failed fetch leaves info null, so the caller gets no message at all rather than an empty
      // result.
      if (null != info) {
        ContainerPage containerPage = new ContainerPage();
        containerPage.mediaType = MediaType.VIDEO_SERIES;
        containerPage.title = info.name;
        App.instance.metadataStore.insertSeries(containerPage, info);

        artwork = new String[3];
        artwork[0] = info.bannerUrl;
        artwork[1] = info.backdropUrl;
        artwork[2] = info.posterUrl;
        sendResult(extras, seriesId, artwork);
      }
    }
  }

  /**
   * Expects artwork ordered banner, backdrop, poster, with at least three entries, and replies
   * through the Messenger stored in extras under 'MESSENGER'. If the receiving side is gone, the
   * RemoteException is swallowed and the result is lost.
   */
  public static void sendResult(Bundle extras, String seriesId, String[] artwork) {
    Messenger messenger = (Messenger) extras.get("MESSENGER");

    Bundle bundle = new Bundle();
    bundle.putString("id", seriesId);
    bundle.putString("bannerUrl", artwork[0]);
    bundle.putString("backdropUrl", artwork[1]);
    bundle.putString("posterUrl", artwork[2]);

    Message msg = Message.obtain();
    msg.setData(bundle);
    try {
      messenger.send(msg);
    } catch (RemoteException ex) {
      // silently fail
    }
  }
}
