package com.garsavia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.audio.cache.PlaybackQueue;
import app.cache.CdsClient;
import app.cache2.MediaIndex;
import app.cache2.PersistentResponseCache;
import app.content.Quality;
import app.content.Request;
import app.db.ServerStore;
import app.log.ErrorLogger;
import app.util3.MainThreadBus;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.garsavia.mediadownloader.DownloadHelper;
import image.ImageLoader;
import metadata.MetadataStore;
import org.obnevik.upnp.ControlPointExceptionHandler;

/**
 * The application: holds the one instance of each thing the screens, services and tasks share.
 */
public class App extends Application implements ControlPointExceptionHandler {
	public static App instance;
	public static Context context;
	/** True until AppUtils.updateAppFlag finds the unlock; the free version's limits apply. */
	public static boolean appFlag = true;
	/** Theme used while the "displayTheme" preference is unset: the dark one. */
	public static boolean useDarkTheme = true;
	/** Whether a browse list also moves its selection to the row it scrolls back to. */
	public static boolean scrollSelection = false;
	/** The browse screen's drawer is in use, so Back first closes it when open. */
	public static final boolean DEV_SHOW_DRAWER = true;
	/** Whether the video player's seek bar and fast-forward/rewind keys seek. */
	public static boolean seekAllowed = true;

	public ServerStore serverStore;
	public MainThreadBus eventBus;
	public MediaIndex mediaIndex;
	public PersistentResponseCache responseCache;
	public MetadataStore metadataStore;
	public PlaybackQueue playbackQueue;
	/** The logged-in server's client; null until a login succeeds. */
	public CdsClient cdsClient;
	/** Loads images through the logged-in server's caches; made with cdsClient. */
	public ImageLoader imageLoader;
	public Quality defaultQuality = Quality.LOW;
	/** Starts video downloads; made on the first download. */
	public DownloadHelper downloadHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = getApplicationContext();
		serverStore = new ServerStore(this);
		eventBus = new MainThreadBus();
		mediaIndex = new MediaIndex(this);
		responseCache = new PersistentResponseCache(this);
		metadataStore = new MetadataStore(this);
		// The stored settings apply from the start, not only once changed on the settings screen.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		defaultQuality = Quality.valueOf(prefs.getString("videoDefaultQuality", defaultQuality.name()));
		Request.setDeviceProfile(prefs.getString("profile", "STANDARD"));
		GoogleAnalytics.getInstance(this).setAppOptOut(!prefs.getBoolean("advancedTrackUsage", true));
	}

	/** Made on first use, so the audio player's queue exists only once something plays. */
	public synchronized PlaybackQueue getPlaybackQueue() {
		if (playbackQueue == null) {
			playbackQueue = new PlaybackQueue(this);
		}
		return playbackQueue;
	}

	public void setCdsClient(CdsClient client) {
		cdsClient = client;
		imageLoader = client == null ? null : new ImageLoader(this, client);
	}

	/** True while a login has given this process a client for a server. */
	public boolean isLoggedIn() {
		return cdsClient != null;
	}

	/** Forgets the session and the pages it loaded; the launcher then shows the server list. */
	public void logout() {
		setCdsClient(null);
		mediaIndex = new MediaIndex(this);
	}

	/** Receives the failures of the server search (FindServerFragment's control point). */
	@Override
	public void onControlPointSearchException(Exception ex) {
		ErrorLogger.logException(ex);
	}
}
