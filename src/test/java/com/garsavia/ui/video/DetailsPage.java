package com.garsavia.ui.video;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garsavia.App;
import com.garsavia.MediaFixture;
import com.garsavia.StartApp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;

import app.cache.CdsRequestTask;
import app.content.BrowseRequest;
import app.content.Clip;
import app.content.ContainerPage;

/**
 * The stand-in media server with the fixture's files (and subtitles for the movie), logged in, and
 * the movie's details page opened as a tap on it in the Movies list opens it.
 */
public final class DetailsPage {
	public static final String SUBTITLES = "1\n00:00:00,000 --> 00:00:05,000\nHello there\n\n";

	public final MediaFixture fixture;
	public final ActivityController<VideoDetailsActivity> controller;
	public final VideoDetailsActivity activity;

	public DetailsPage(Path folder) throws Exception {
		Files.createDirectories(folder.resolve("Movies"));
		Files.write(folder.resolve("Movies/Big Trip (2010).srt"), SUBTITLES.getBytes("UTF-8"));
		fixture = new MediaFixture(folder, 0);
		StartApp.startWorkManager();
		// The metadata look-ups of the details page go to a closed port of this machine.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.instance).edit();
		for (String key : new String[] {"tvdbBaseUrl", "movieDbBaseUrl", "movieImageBaseUrl", "ratingBaseUrl"}) {
			editor.putString(key, "http://127.0.0.1:1");
		}
		editor.commit();
		assertNull(fixture.login(fixture.addServer()));
		assertNull(new CdsRequestTask(null).doInBackground(new BrowseRequest("V_M", "V", "Movies", 1)));
		ContainerPage page = (ContainerPage) App.instance.mediaIndex.getObject("V_M");
		FragmentActivity list = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Intent intent = VideoDetailsActivity.createVideoIntent(list, page, (Clip) page.children.get(0), 0, null);
		controller = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup();
		activity = controller.get();
	}

	/** Leaves the page (so it no longer hears the cast framework) and stops the stand-in. */
	public void close() {
		controller.pause().stop().destroy();
		fixture.stop();
	}

	public VideoDetailsFragment fragment() {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof VideoDetailsFragment) {
				return (VideoDetailsFragment) f;
			}
		}
		throw new AssertionError("no details fragment");
	}

	/** Taps an item of the page's options menu. */
	public void tap(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		ShadowLooper.idleMainLooper();
	}

	public Intent nextActivity() {
		return shadowOf(activity).getNextStartedActivity();
	}

	public byte[] movieBytes() throws Exception {
		return Files.readAllBytes(fixture.folder.resolve("Movies/Big Trip (2010).mp4"));
	}

	public String streamPrefix() {
		return "http://127.0.0.1:" + fixture.server.getCdsPort() + "/cds/resource/1/MEDIA_ITEM/";
	}
}
