/*
 * Asks MetadataDownloaderService for a series' artwork and collects the Bundles it sends back
 * through a Messenger on the main looper. The first test asks for series 71 with the metadata
 * server up, then stops that server and asks again, so the second answer must come from what the
 * first request stored. The second test checks that an unknown series gets no reply and leaves no
 * stored artwork. ShadowSaxXml is installed through Config.
 */
package com.garsavia.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import app.browse.ShadowSaxXml;
import app.browse.VideoStage;

import com.garsavia.App;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Series artwork for an episode page: fetched from the TV service once, then from metadata.db. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSaxXml.class)
public class MetadataDownloaderServiceTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	VideoStage stage;

	@After
	public void stop() {
		if (stage != null) stage.stop();
	}

	private Bundle ask(String seriesId) {
		List<Bundle> replies = new ArrayList<>();
		// The callback returns the result of List.add, which is true, so each reply message counts
		// as handled.
		Handler handler = new Handler(Looper.getMainLooper(), message -> replies.add(message.getData()));
		Intent intent = new Intent(App.context, MetadataDownloaderService.class)
				.putExtra("type", 10).putExtra("id", seriesId).putExtra("MESSENGER", new Messenger(handler));
		// onHandleIntent runs on the test thread, and the replies come back as messages to the
		// main-looper handler.
		Robolectric.buildService(MetadataDownloaderService.class, intent).create().get().onHandleIntent(intent);
		VideoStage.waitFor("no more replies", () -> true);
		// Only the first reply is returned, and null when none came.
		return replies.isEmpty() ? null : replies.get(0);
	}

	@Test
	public void artworkKeepsItsOrderWhenFetchedAndWhenStored() throws Exception {
		stage = new VideoStage(tmp.getRoot());
		String banners = stage.base + "/banners/";
		Bundle fetched = ask("71");
		assertEquals(banners + "graphical/71.jpg", fetched.getString("bannerUrl"));
		assertEquals(banners + "fanart/71.jpg", fetched.getString("backdropUrl"));
		assertEquals(banners + "posters/71.jpg", fetched.getString("posterUrl"));

		// With the metadata server stopped, the stored artwork is the only place the answer can
		// come from.
		stage.metadata.stop();
		Bundle stored = ask("71");
		assertEquals(banners + "graphical/71.jpg", stored.getString("bannerUrl"));
		assertEquals(banners + "fanart/71.jpg", stored.getString("backdropUrl"));
		assertEquals(banners + "posters/71.jpg", stored.getString("posterUrl"));
	}

	@Test
	public void unknownSeriesGetsNoReplyAndNothingStored() throws Exception {
		stage = new VideoStage(tmp.getRoot());
		assertNull(ask("99"));
		assertNull(App.instance.metadataStore.findSeriesArtwork("99"));
	}
}
