package com.garsavia;

import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;

import com.garsavia.audioplayer.AudioPlayerService;
import com.garsavia.ui.BrowseCDSActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import app.browse.dialog.MixedContentListFragment;
import app.content.ContentUrl;
import app.content.Episode2;
import app.server.ui.ServerUi;

/**
 * Steps the audio tests share: the stand-in with a longer album, the browse screen opened on
 * Audio as a user leaves it, taps on its rows, and the intents the app starts handed to the
 * player service as Android would deliver them.
 */
public final class AudioSteps {
	/** Track length the stand-in's files are given for the test's MediaPlayer, in ms. */
	public static final int TRACK_MS = 4000;

	public ServiceController<AudioPlayerService> service;
	/** Streams that behave otherwise than a plain TRACK_MS track. */
	public static final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();

	/** The stand-in on folder with the fixture's album grown to tracks 01 to count, logged in. */
	public static MediaFixture startServer(Path folder, int count) throws IOException {
		for (int i = 3; i <= count; i++) {
			MediaFixture.wav(folder.resolve("Music/The Quiet Band/First Light/0" + i + " Track " + i + ".wav"), 200);
		}
		StartApp.startWorkManager();
		MediaFixture fixture = new MediaFixture(folder, 0);
		Exception e = fixture.login(fixture.addServer());
		if (e != null) {
			throw new AssertionError(e);
		}
		// Every stream the stand-in serves plays for TRACK_MS in the test's MediaPlayer, unless a
		// test gives one its own behaviour in media.
		media.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> media.getOrDefault(source, new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0)));
		return fixture;
	}

	/** The browse screen opened on the Audio top level (the last one the user browsed). */
	public static BrowseCDSActivity browseAudio() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("browseLastId", "A").commit();
		BrowseCDSActivity activity = Robolectric.buildActivity(BrowseCDSActivity.class).setup().get();
		awaitPage(activity, "A");
		return activity;
	}

	/** Waits, running the main looper, until the screen shows page id loaded. */
	public static MixedContentListFragment awaitPage(BrowseCDSActivity activity, String id) throws Exception {
		ServerUi.waitFor("page " + id, () -> activity.currentContainer != null && id.equals(activity.currentContainer.id)
				&& activity.currentContainer.status == 2 && content(activity) != null
				&& content(activity).adapter != null && id.equals(content(activity).response.id));
		return content(activity);
	}

	public static MixedContentListFragment content(BrowseCDSActivity activity) {
		Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.contentFragmentContainer);
		return f instanceof MixedContentListFragment ? (MixedContentListFragment) f : null;
	}

	/** The list position of the row titled title (after any header rows). */
	public static int row(MixedContentListFragment fragment, String title) {
		for (int i = 0; i < fragment.response.children.size(); i++) {
			if (title.equals(fragment.response.children.get(i).title)) {
				return i + fragment.offset;
			}
		}
		throw new AssertionError("no row " + title + " in " + fragment.response.children);
	}

	/** The track titled title on the page. */
	public static Episode2 track(MixedContentListFragment fragment, String title) {
		return (Episode2) fragment.response.children.get(row(fragment, title) - fragment.offset);
	}

	/** Taps the row titled title. */
	public static void tap(MixedContentListFragment fragment, String title) {
		int position = row(fragment, title);
		AbsListView list = fragment.listView;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Opens Audio, then each of the titled containers in turn; returns the last page's fragment. */
	public static MixedContentListFragment open(BrowseCDSActivity activity, String... titles) throws Exception {
		MixedContentListFragment fragment = content(activity);
		for (String title : titles) {
			String id = fragment.response.children.get(row(fragment, title) - fragment.offset).id;
			tap(fragment, title);
			fragment = awaitPage(activity, id);
		}
		return fragment;
	}

	/**
	 * Opens Albums, "First Light" on the Audio page of browse, taps the track titled title there
	 * and hands the intents to the service.
	 */
	public AudioPlayerService playAlbumFrom(String title) throws Exception {
		BrowseCDSActivity browse = browseAudio();
		tap(open(browse, "Albums", "First Light"), title);
		return deliver();
	}

	/**
	 * Hands every service intent the app has started so far to AudioPlayerService, creating the
	 * service on the first as Android does.
	 */
	public AudioPlayerService deliver() {
		Intent intent;
		while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (!AudioPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			if (service == null) {
				service = Robolectric.buildService(AudioPlayerService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, 1);
		}
		ShadowLooper.idleMainLooper();
		return service == null ? null : service.get();
	}

	/** Sends one command to the service as the app's screens do. */
	public AudioPlayerService send(String action, String extra, int value) {
		Intent intent = new Intent("com.garsavia.audioplayer." + action, null, RuntimeEnvironment.getApplication(), AudioPlayerService.class);
		if (extra != null) {
			intent.putExtra(extra, value);
		}
		RuntimeEnvironment.getApplication().startService(intent);
		return deliver();
	}

	/** The MediaPlayer of the service's current player. */
	public static ShadowMediaPlayer mediaPlayer() {
		MediaPlayer player = AudioPlayerService.instance.player.player;
		return Shadows.shadowOf(player);
	}

	/** The current player is at ms, give or take the little time it has played since. */
	public static void assertPosition(int ms) {
		int at = mediaPlayer().getCurrentPositionRaw();
		if (at < ms || at > ms + 500) {
			throw new AssertionError("position " + at + ", expected " + ms);
		}
	}

	/** The stream the current player plays. */
	public static DataSource playing() {
		return mediaPlayer().getDataSource();
	}

	/** The URL the app streams the track from: the stand-in's resource URL of its source. */
	public static DataSource streamOf(Episode2 track) {
		return DataSource.toDataSource(App.instance.cdsClient.buildUrl(((ContentUrl) track.sources.get(0)).url));
	}

	/** A long-press menu's item on the list row at position. */
	public static MenuItem contextItem(int id, int position) {
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/** Destroys the service so the next test starts without one. */
	public void stop() {
		if (service != null && AudioPlayerService.instance != null) {
			service.destroy();
		}
		AudioPlayerService.instance = null;
	}
}
