package com.garsavia.audioplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.garsavia.App;
import com.garsavia.MediaFixture;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import app.content.BrowseNode;
import app.content.BrowseRequest;
import app.content.Episode2;
import app.log.ErrorLogger;

/**
 * Test support for the audio player: the stand-in server logged in, the album's tracks as the
 * browse screen gets them, and the player service started and fed the intents the app sends.
 */
public final class AudioRig {
	public final Application app = RuntimeEnvironment.getApplication();
	public final MediaFixture fixture;
	public ServiceController<AudioPlayerService> service;
	private int startId;

	/** Server up and logged in, with the storage the app asks for allowed. */
	public AudioRig(Path folder) throws Exception {
		startWorkManager();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A new process computes the cache folder from this run's storage.
		AudioPlayerService.audioCacheDir = ErrorLogger.getAudioCacheDirectory();
		// The shadow player plays any address for ten seconds, prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		fixture = new MediaFixture(folder, 0);
		Exception error = fixture.login(fixture.addServer());
		if (error != null) {
			throw error;
		}
	}

	/**
	 * As StartApp.startWorkManager, naming this process as the app's main one: Robolectric leaves
	 * the application's process name unset, and WorkManager then runs no work here.
	 */
	private void startWorkManager() {
		Executor direct = Runnable::run;
		WorkManagerImpl.setDelegate(new WorkManagerImpl(app, new Configuration.Builder().setExecutor(direct)
				.setDefaultProcessName(app.getPackageName()).build(), new WorkManagerTaskExecutor(direct), true));
	}

	/** The album's two tracks, browsed as the album screen does. */
	public ArrayList<BrowseNode> album() throws Exception {
		ArrayList<BrowseNode> tracks = App.instance.cdsClient.fetchAll(new BrowseRequest("A_ALB^ALB_1", "A_ALB", "First Light", 1),
				App.instance.cdsClient.authParams, null).page.children;
		if (tracks.size() != 2 || !(tracks.get(0) instanceof Episode2)) {
			throw new AssertionError("album: " + tracks);
		}
		return tracks;
	}

	/** Queues the album and plays the track at index, as a tap on it in the list does. */
	public AudioPlayerService play(int index) throws Exception {
		return play(album(), index);
	}

	/** Queues tracks browsed earlier and plays the one at index. */
	public AudioPlayerService play(ArrayList<BrowseNode> tracks, int index) {
		App.instance.getPlaybackQueue().clear();
		int at = App.instance.getPlaybackQueue().enqueueTracks(tracks, tracks.get(index));
		command(new Intent("com.garsavia.audioplayer.PLAY_INDEX", null, app, AudioPlayerService.class).putExtra("index", at));
		ShadowLooper.idleMainLooper();
		return service.get();
	}

	/** Delivers a command intent to the service, creating it on the first one. */
	public void command(Intent intent) {
		if (service == null) {
			service = Robolectric.buildService(AudioPlayerService.class, intent).create();
		}
		service.withIntent(intent).startCommand(0, ++startId);
	}

	/** Delivers the commands other parts of the app (receivers, widgets) started the service with. */
	public int deliverStartedCommands() {
		int n = 0;
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			command(next);
			n++;
		}
		ShadowLooper.idleMainLooper();
		return n;
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// The app's clock moves on as the wait does, for messages sent with a delay.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	public void stop() {
		if (service != null) {
			service.destroy();
		}
		fixture.stop();
	}
}
