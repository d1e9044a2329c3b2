/*
 * Plays a queue of episodes in a foreground service. Commands come from intent actions in
 * onStartCommand, from media session callbacks and from audio focus changes. Most commands end in
 * playIndex, togglePlayPause or stopPlayback, which replace or change the AudioPlayer in player,
 * may swap in a prepared nextPlayer, and start cache downloads through loadTask. After a change,
 * the service pushes metadata and playback state to the media session, the notification with id 1,
 * the widgets and the event bus. The static instance and the fields set up in onCreate are shared
 * by every path, so onCreate must run before any command.
 */
package com.garsavia.audioplayer;

import android.app.NotificationManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.garsavia.App;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.audio.cache.AudioDownloadTask;
import app.audio.cache.AudioPlayer;
import app.audio.cache.CacheFiles;
import app.audio.cache.PlaybackQueue;
import app.audio.cache.ScrobbleBroadcaster;
import app.audio.cache.StreamTypes;
import app.content.Episode2;
import app.util3.AnalyticsHelper;
import app.util3.AppUtils;
import app.log.ErrorLogger;
import app.util3.MainThreadBus;

public class AudioPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * The folder of the cached tracks; onCreate creates it when it is missing.
     */
    public static File audioCacheDir = ErrorLogger.getAudioCacheDirectory();
    /**
     * Set in onCreate and cleared near the end of onDestroy; the static isPlaying and the SEEK
     * check reach the current player through it.
     */
    public static AudioPlayerService instance = null;
    /**
     * Both locks are created in onCreate with reference counting off, so a single release undoes
     * any number of acquires; several releases are wrapped in a catch that drops any
     * RuntimeException.
     */
    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock wakeLock;
    /**
     * The application's shared queue; this class reads and writes currentIndex inside synchronized
     * (playlist) blocks.
     */
    public PlaybackQueue playlist;
    public AudioManager audioManager;
    public MediaSessionCompat mediaSession;
    public PlaybackStateCompat.Builder playbackStateBuilder;
    public NotificationManager notificationManager;
    public AudioPlayerNotification notificationController;
    /**
     * The AudioPlayer for the current track; it is null before the first play, after stopPlayback,
     * after a permanent focus loss and after a failed prepare.
     */
    public AudioPlayer player;
    /**
     * A player that playIndex takes over instead of building a new one when it was built for the
     * same track object and is already prepared; stopPlayback and onDestroy kill it.
     */
    public AudioPlayer nextPlayer;
    /**
     * The cache download in progress; loadTrack and preloadTrack detach and cancel it before
     * starting a new AudioDownloadTask, except when loadTrack keeps a running task for the same
     * file.
     */
    public AudioDownloadTask loadTask;
    public MainThreadBus eventBus;
    /**
     * Refreshed from the Wi-Fi network info at the start of every onStartCommand; loadTrack takes
     * the Wi-Fi lock only when it is true.
     */
    public boolean wifiConnected = false;

    // player states 4 and 7 count as playing
    public static boolean isPlaying() {
        // False when the service has not been created, has been destroyed, or holds no player.
        if (instance == null || instance.player == null)
            return false;
        int state = instance.player.state;
        return state == 4 || state == 7;
    }


    /**
     * Kills the given player and clears the player field only when it is the current one, so
     * passing nextPlayer leaves player in place. It then deletes the partial cache file of the
     * track loadTask holds, without cancelling that task, pushes the new playback state and
     * releases both locks.
     */
    public void releasePlayer(AudioPlayer released) {
        if (released != null)
            released.kill();
        if (released == player)
            player = null;
        if (loadTask != null && loadTask.track != null)
            CacheFiles.deletePartialFile(loadTask.track);
        updatePlaybackState();
        try {
            wifiLock.release();
        } catch (RuntimeException ex) {}
        wakeLock.release();
    }

    /**
     * Reuses or replaces loadTask. If its file name differs, it is cancelled. If the file name
     * matches and result is 1, the running task is kept and only its listener is redirected. If
     * the file name matches with any other result, the task is cancelled and started again.
     */
    public void loadTrack(Episode2 ep, AudioPlayer listener) {
        if (loadTask != null) {
            // Compared by file name, so a different Episode2 object for the same file can reuse
            // the running download.
            if (!loadTask.fileName.equals(ep.getFileName())) {
                loadTask.detach();
                loadTask.cancel(true);

                // The cancelled task's partial file is kept when its file name matches the
                // current player's track.
                if (!loadTask.fileName.equals(player.track.getFileName())) {
                    if (loadTask.track != null)
                        CacheFiles.deletePartialFile(loadTask.track);
                }
            } else if (loadTask.result == 1) {
                loadTask.listener = listener;
                return;
            } else {
                loadTask.detach();
                loadTask.cancel(true);
            }
        }

        // The lock is not reference counted, so acquiring it again on a second load is harmless
        // and one release drops it.
        if (wifiConnected) {
            wifiLock.acquire();
        }

        // The new task reports to listener; preloadTrack starts the same kind of task with no
        // listener.
        loadTask = new AudioDownloadTask(this, ep, listener);
        AppUtils.executeParallel(loadTask, null);
    }

    public void sendWidgetUpdate(boolean statusUpdateOnly) {
        Intent i = new Intent("com.garsavia.audioplayer.AudioPlayerAppWidgetProviderBase.UPDATE_WIDGET");
        // The extra is added only when true; a full update sends the intent without it.
        if (statusUpdateOnly)
            i.putExtra("statusUpdateOnly", true);
        // Sent to each provider by class: implicit broadcasts no longer reach manifest receivers.
        sendBroadcast(new Intent(i).setClass(this, AudioPlayerAppWidgetProviderLarge.class));
        sendBroadcast(i.setClass(this, AudioPlayerAppWidgetProviderSmall.class));
    }

    /**
     * Synchronized on the service, like playIndex. Deletes the partial cache file of the current
     * track and reports play state 4 for it, then asks the queue for the next index with true as
     * argument. The value -1 means nothing follows, so the player is killed, listeners get an
     * empty TrackChangedEvent and the service leaves the foreground and stops.
     */
    public synchronized void playNextOrStop() {
        Episode2 oldTrack = playlist.getCurrentTrack();

        CacheFiles.deletePartialFile(oldTrack);

        try {
            wifiLock.release();
        } catch (RuntimeException ex) {}

        ScrobbleBroadcaster.broadcastPlayState(oldTrack, 4);

        int nextIndex = playlist.getNextIndex(true);
        if (nextIndex != -1)
            playIndex(nextIndex);
        else {
            player.kill();
            eventBus.post(new TrackChangedEvent());
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * An empty queue stops the service at once. An index past the end is clamped to the last
     * entry; for example, currentIndex 5 in a queue of 3 plays index 2. Otherwise currentIndex is
     * read again under the lock, which picks up a change made since the first read. A negative
     * index is passed on unchanged.
     */
    public void playCurrent() {
        if (playlist.getSize() == 0) {
            stopSelf();
            return;
        }

        int index;
        synchronized (playlist) {
            index = playlist.currentIndex;
        }
        if (index >= playlist.getSize())
            index = playlist.getSize() - 1;
        else {
            synchronized (playlist) {
                index = playlist.currentIndex;
            }
        }
        playIndex(index);
    }

    /**
     * Makes index current and starts it on one of two paths: it either swaps in the preloaded
     * nextPlayer, or it builds a new AudioPlayer and calls prepare directly. Synchronized on the
     * service, so two calls cannot interleave the swap.
     */
    public synchronized void playIndex(int index) {
        synchronized (playlist) {
            playlist.currentIndex = index;
        }
        Episode2 track = playlist.getCurrentTrack();
        // Reset before each attempt; it takes the player's errorCode only if prepare fails.
        lastErrorCode = 1;

        // The track test is by reference, so only the exact Episode2 object that nextPlayer was
        // built for qualifies.
        if (nextPlayer != null && nextPlayer.track == track && nextPlayer.prepared) {
            AudioPlayer oldPlayer = player;
            // a player in state 8 is released only after the next one has started
            if (oldPlayer == null || oldPlayer.state != 8) {
                if (oldPlayer != null) {
                    oldPlayer.kill();
                    player = null;
                }
                // Clearing it here skips the later kill; only a player in state 8 survives until
                // after start and the metadata update.
                oldPlayer = null;
            }
            player = nextPlayer;
            nextPlayer = null;
            // Cleared before start so the swapped-in player is no longer treated as preload-only.
            player.prepareOnly = false;
            player.start();

            publishTrackMetadata();
            AnalyticsHelper.sendEvent("Audio", "Play", StreamTypes.streamTypeName(player.sourceType));

            // Only an old player that was in state 8 reaches this kill, after the new one has
            // started.
            if (oldPlayer != null)
                oldPlayer.kill();

            // Starts downloading the track after this one; preloadTrack cancels whatever loadTask
            // was running.
            preloadTrack(playlist.getNextTrack());
        } else {
            if (player != null)
                player.kill();

            player = new AudioPlayer(this, track, false);

            boolean prepared;
            synchronized (player) {
                // null as the first argument means no start position; the SEEK action passes a
                // position in the same place.
                prepared = player.prepare(null, false);
            }
            if (prepared) {
                publishTrackMetadata();
                AnalyticsHelper.sendEvent("Audio", "Play", StreamTypes.streamTypeName(player.sourceType));
            } else {
                // On failure the Wi-Fi lock is dropped, the player's errorCode is kept in
                // lastErrorCode, and stopPlayback kills and clears player, which makes the session
                // inactive below.
                wifiLock.release();
                if (player != null)
                    lastErrorCode = player.errorCode;
                stopPlayback();
            }
        }

        // Active only while a player exists, so a failed prepare leaves the session inactive.
        mediaSession.setActive(player != null);
    }

    /**
     * 1 after every new playback attempt; holds the player's errorCode after a failed prepare.
     */
    public int lastErrorCode = 1;
    /**
     * Starts playback only when there is no player or the player is in state 1 or 8. Any other
     * state, including state 5 set by a pause, is left as it is. With an empty queue the service
     * stops instead.
     */
    public void playIfNotPlaying() {
        if (playlist.getSize() == 0) {
            stopSelf();
            return;
        }

        if (player != null) {
            int state = player.state;
            if (state != 1 && state != 8)
                return;
        }

        playCurrent();
    }

    /**
     * Switches between pause and resume for an existing player, or plays the current index when
     * there is none. The cases test the value returned by StreamTypes.toOrdinal, while the
     * assignments write raw state values such as 5 and 4, so case labels are not compared with the
     * raw states directly.
     */
    public void togglePlayPause() {
        if (playlist.getSize() == 0) {
            stopSelf();
            return;
        }

        if (player != null) {
            switch (StreamTypes.toOrdinal(player.state)) {
                case 3:
                    player.state = 5;
                    player.player.pause();
                    ScrobbleBroadcaster.broadcastPlayState(player.track, 3);
                    break;
                case 4:
                    // Resume happens only when audio focus is granted; if it is refused, the state
                    // stays as it was and only the playback state is republished.
                    if (player.service.audioManager.requestAudioFocus(player.service, AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        player.player.start();
                        player.state = 4;
                        ScrobbleBroadcaster.broadcastPlayState(player.track, 2);
                    }
                    break;
                case 6:
                    player.state = 5;
                    player.player.pause();
                    ScrobbleBroadcaster.broadcastPlayState(player.track, 3);
                    break;
                default:
                    // Any other ordinal prepares the player again with no start position.
                    synchronized (player) {
                        player.prepare(null, false);
                    }
                    break;
            }
            // Runs after every branch, so the notification, widgets and media session follow the
            // change.
            updatePlaybackState();
        } else {
            int index;
            synchronized (playlist) {
                index = playlist.currentIndex;
            }
            // The queue is known to be non-empty here, so an index past the end becomes the last
            // entry.
            if (index >= playlist.getSize() && playlist.getSize() > 0)
                index = playlist.getSize() - 1;
            playIndex(index);
        }
    }

    /**
     * Skips null and live tracks, missing storage permission and a disabled cache preference,
     * which defaults to on. Otherwise it cancels the running loadTask, including one started by
     * loadTrack with a listener, and starts a download with no listener.
     */
    public void preloadTrack(Episode2 track) {
        if (track != null && !track.live && AppUtils.hasStoragePermission(this)) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            if (p.getBoolean("audioPlayerCacheEnabled", true)) {
                if (loadTask != null) {
                    loadTask.detach();
                    loadTask.cancel(true);
                }
                loadTask = new AudioDownloadTask(this, track, null);
                AppUtils.executeParallel(loadTask, null);
            }
        }
    }


    /**
     * Steps back one entry. At the first entry it wraps to the last only when repeatMode is 3; for
     * example, index 0 in a queue of 5 goes to 4. Otherwise it stays at 0 and the first track
     * plays again.
     */
    public void playPrevious() {
        if (playlist.getSize() == 0) {
            stopSelf();
            return;
        }

        int index;
        synchronized (playlist) {
            index = playlist.currentIndex;
            if (index != 0)
                index--;
            else if (playlist.repeatMode == 3)
                index = playlist.queue.size() - 1;
            else
                index = 0;
        }
        playIndex(index);
    }

    /**
     * Returns early without a current track. Otherwise it puts the service in the foreground under
     * notification id 1, the same id that updatePlaybackState and onDestroy use, fills the session
     * metadata and sends a full widget update.
     */
    public void publishTrackMetadata() {
        Episode2 track = playlist.getCurrentTrack();
        if (track == null)
            return;

        Notification notification = notificationController.buildNotification(track, isPlaying());
        startForeground(1, notification);

        MediaMetadataCompat.Builder mediaMetadata = new MediaMetadataCompat.Builder();

        mediaMetadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist);
        mediaMetadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.title);
        mediaMetadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, track.album);
        // Live tracks report -1 as the duration; for others track.duration is multiplied by 1000,
        // so 240 becomes 240000, and the long factor keeps large values from overflowing int.
        if (track.live)
            mediaMetadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
        else
            mediaMetadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, track.duration * 1000L);

        mediaSession.setMetadata(mediaMetadata.build());

        sendWidgetUpdate(false);

        // Listeners get the track itself, unlike the empty event posted when playback stops.
        eventBus.post(new TrackChangedEvent(track));
    }

    /**
     * When the controller already holds a notification builder, only the actions are rebuilt and
     * re-posted under id 1, with a status-only widget update. Without a builder, the full
     * notification is built for the current track and the service goes to the foreground. The
     * session then gets PLAYING with the position and speed 1, PAUSED with the position when a
     * player exists, or BUFFERING at 0 when there is none.
     */
    public void updatePlaybackState() {
        boolean isPlaying = isPlaying();
        Notification notification = null;
        if (notificationController.notificationBuilder != null)
            notification = notificationController.notificationBuilder.build();
        if (notification != null) {
            notificationManager.notify(1, notificationController.buildActions(isPlaying));
            sendWidgetUpdate(true);
        } else {
            if (playlist.getCurrentTrack() != null) {
                notification = notificationController.buildNotification(playlist.getCurrentTrack(), isPlaying);
                startForeground(1, notification);
                sendWidgetUpdate(false);
            }
        }

        if (isPlaying) {
            playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, player.player != null ? player.player.getCurrentPosition() : 0, 1.0f);
        } else {
            if (player != null)
                playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, player.player != null ? player.player.getCurrentPosition() : 0, 0);
            else
                playbackStateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING, 0, 0f);
        }

        mediaSession.setPlaybackState(playbackStateBuilder.build());
        eventBus.post(new PlaybackStateEvent(isPlaying));
    }

    /**
     * Kills both players, gives up audio focus and removes the foreground notification. With an
     * empty queue it also cancels the download, deletes its partial file and stops the service.
     * With tracks left, the service keeps running and the widgets get a full update.
     */
    public void stopPlayback() {
        if (player != null) {
            player.kill();
            player = null;
        }
        if (nextPlayer != null) {
            nextPlayer.kill();
            nextPlayer = null;
        }
        mediaSession.setActive(false);
        audioManager.abandonAudioFocus(this);

        eventBus.post(new TrackChangedEvent());
        stopForeground(true);

        if (playlist.getSize() == 0) {
            if (loadTask != null) {
                loadTask.detach();
                loadTask.cancel(true);
                if (loadTask.track != null)
                    CacheFiles.deletePartialFile(loadTask.track);
            }
            stopSelf();
        } else {
            sendWidgetUpdate(false);
        }
    }




    /**
     * Maps media session transport controls to the same methods the intent actions use. onPause
     * toggles rather than only pausing, and onSkipToNext matches the NEXT action, doing nothing
     * when the queue has no next index.
     */
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        public void onPlay() {
            AudioPlayerService.this.playIfNotPlaying();
        }

        public void onPause() {
            AudioPlayerService.this.togglePlayPause();
        }

        public void onSkipToNext() {
            if (playlist.getSize() == 0) {
                stopSelf();
                return;
            }
            int index = playlist.getNextIndex(false);
            if (index != -1)
                playIndex(index);
        }

        public void onSkipToPrevious() {
            AudioPlayerService.this.playPrevious();
        }

        public void onStop() {
            AudioPlayerService.this.stopPlayback();
        }

    };


    /**
     * Re-posts the notification from the existing builder under id 1; nothing happens while no
     * builder exists. It is reached through the event bus registration in onCreate.
     */
    @Subscribe
    public void onAudioArtworkAvailableEvent(AudioPlayerService.ArtworkAvailableEvent e) {
        Notification notification = null;
        if (notificationController.notificationBuilder != null)
            notification = notificationController.notificationBuilder.build();
        if (notification != null)
            notificationManager.notify(1, notification);
    }

    /**
     * Does nothing without a player; with a player, every change, handled or not, ends in
     * updatePlaybackState.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (player == null)
            return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (player.player != null) {
                    // Resumes only a player in state 6, set by a transient loss, or in state 7,
                    // and always restores full volume, which undoes ducking.
                    if (player.state == 6 || player.state == 7) {
                        player.state = 4;
                        player.player.start();
                    }
                    player.player.setVolume(1.0f, 1.0f);
                }
                break;
            // A permanent loss kills and drops the player, so a later GAIN finds none and returns
            // early.
            case AudioManager.AUDIOFOCUS_LOSS:
                player.kill();
                player = null;
                try {
                    wifiLock.release();
                } catch (RuntimeException ex) {}
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player.player != null) {
                    // State 6 marks this pause so that GAIN can resume it; a player in state 5 is
                    // not resumed by GAIN.
                    if (player.state == 4 || player.state == 7) {
                        player.state = 6;
                        player.player.pause();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player.player != null) {
                    // Ducking lowers the volume to a tenth without changing the state.
                    if (player.state == 4 || player.state == 7)
                        player.player.setVolume(0.1f, 0.1f);
                }
                break;
        }

        updatePlaybackState();
    }


    /**
     * Order matters: the bus, locks, queue and media session must exist before any command, and
     * AudioPlayerNotification needs the session token, so the session is created first. The remote
     * control receiver is enabled here and disabled in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        eventBus = App.instance.eventBus;
        eventBus.register(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioPlayerService");
        wifiLock.setReferenceCounted(false);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        wakeLock.setReferenceCounted(false);

        playlist = App.instance.getPlaybackQueue();

        ComponentName remoteReceiver = new ComponentName(this, RemoteControlReceiver.class);
        getPackageManager().setComponentEnabledSetting(remoteReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mediaSession = new MediaSessionCompat(this, "AudioPlayerService");
        playbackStateBuilder = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        mediaSession.setPlaybackState(playbackStateBuilder.build());
        mediaSession.setCallback(mediaSessionCallback);

        notificationController = new AudioPlayerNotification(this, mediaSession.getSessionToken());

        if (!audioCacheDir.exists())
            audioCacheDir.mkdirs();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hideMusic = prefs.getBoolean("audioPlayerHideMusic", true);
        // The no-media marker follows the hide preference, which defaults to true; scrobbling
        // defaults to off.
        AppUtils.setNoMediaMarker(audioCacheDir, hideMusic);
        ScrobbleBroadcaster.enabled = prefs.getBoolean("audioPlayerScrobbleTracks", false);

        // 15 minutes is the shortest interval WorkManager allows for periodic work. KEEP leaves an
        // existing schedule untouched when the service is created again, and onDestroy cancels it
        // by the same unique name.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(AudioCacheCleanupWorker.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance().enqueueUniquePeriodicWork("AudioCacheCleanupWorker", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Releases players, locks and the media session, cancels the download and deletes partial
     * files of both the load task and the current track. The static instance is cleared before the
     * last widget broadcast, so isPlaying() already reports false.
     */
    @Override
    public void onDestroy() {
        ComponentName remoteReceiver = new ComponentName(this, RemoteControlReceiver.class);
        // Disabling the component stops the receiver from getting broadcasts once the service is
        // gone.
        getPackageManager().setComponentEnabledSetting(remoteReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        if (player != null) {
            player.kill();
            player = null;
        }
        if (nextPlayer != null) {
            nextPlayer.kill();
            nextPlayer = null;
        }
        try {
            wifiLock.release();
        } catch (RuntimeException ex) {}
        wakeLock.release();

        // Posted while the service is still registered; the empty event tells listeners that no
        // track is loaded.
        eventBus.post(new TrackChangedEvent());

        eventBus.unregister(this);

        notificationManager.cancel(1);
        mediaSession.release();

        if (loadTask != null) {
            loadTask.detach();
            loadTask.cancel(true);
            if (loadTask.track != null)
                CacheFiles.deletePartialFile(loadTask.track);
            loadTask = null;
        }

        // The current track's partial file is deleted as well as the download's.
        CacheFiles.deletePartialFile(playlist.getCurrentTrack());
        WorkManager.getInstance().cancelUniqueWork("AudioCacheCleanupWorker");

        instance = null;

        sendWidgetUpdate(false);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no intent, or with an intent that has no action, does nothing.
        if (intent == null || intent.getAction() == null)
            return Service.START_NOT_STICKY;

        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        // Wi-Fi state is read before dispatch, so any load started by this command sees the
        // current value.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            wifiConnected = networkInfo != null && networkInfo.isConnected();
        } else {
            wifiConnected = false;
        }

        switch (action) {
            case "com.garsavia.audioplayer.EXIT":
                stopSelf();
                break;
            case "com.garsavia.audioplayer.SEEK":
                // seeking is allowed in player states 4, 5 and 7
                boolean seekable = false;
                if (instance != null && instance.player != null) {
                    int state = instance.player.state;
                    seekable = state == 4 || state == 5 || state == 7;
                }
                if (seekable) {
                    int position;
                    if (extras.containsKey("percentage")) {
                        int percentage = intent.getExtras().getInt("percentage");
                        // The percentage becomes a position in the unit of track.duration using
                        // integer arithmetic; for example, duration 301 at 33 percent gives 9933 /
                        // 100 = 99.
                        position = player.track.duration * percentage / 100;
                    } else {
                        position = intent.getExtras().getInt("position");
                    }
                    // Players that cannot seek are rebuilt for the current track and prepared with
                    // the position as their start, with the same failure handling as playIndex.
                    if (player.canSeek) {
                        player.seekTo(position);
                    } else {
                        Integer seekPosition = position;
                        lastErrorCode = 1;
                        if (player != null)
                            player.kill();

                        player = new AudioPlayer(this, playlist.getCurrentTrack(), false);

                        boolean prepared;
                        synchronized (player) {
                            prepared = player.prepare(seekPosition, false);
                        }
                        if (prepared) {
                            publishTrackMetadata();
                        } else {
                            wifiLock.release();
                            if (player != null)
                                lastErrorCode = player.errorCode;
                            stopPlayback();
                        }
                    }
                }
                break;
            case "com.garsavia.audioplayer.PAUSE_IF_PLAYING":
                if (player != null) {
                    boolean updateState = true;
                    // Cases are ordinals from StreamTypes.toOrdinal. Ordinals 2, 3 and 6 pause the
                    // underlying player and fall through to set state 5; ordinals 1 and 5 only set
                    // state 5; any other ordinal leaves the player and the published state
                    // untouched.
                    switch (StreamTypes.toOrdinal(player.state)) {
                        case 2:
                        case 3:
                        case 6:
                            if (player.player != null) {
                                player.player.pause();
                                ScrobbleBroadcaster.broadcastPlayState(player.track, 3);
                            }
                        case 1:
                        case 5:
                            player.state = 5;
                            break;
                        default:
                            updateState = false;
                            break;
                    }
                    if (updateState)
                        updatePlaybackState();
                }
                break;
            case "com.garsavia.audioplayer.PREVIOUS":
                playPrevious();
                break;
            case "com.garsavia.audioplayer.PLAY_PAUSE":
                togglePlayPause();
                break;
            case "com.garsavia.audioplayer.PLAY_IF_NOT_PLAYING":
                playIfNotPlaying();
                break;
            case "com.garsavia.audioplayer.STOP":
                stopPlayback();
                break;
            case "com.garsavia.audioplayer.NEXT":
                if (playlist.getSize() == 0) {
                    stopSelf();
                    break;
                }
                // The value -1 means there is no next entry, and then nothing happens.
                int index = playlist.getNextIndex(false);
                if (index != -1)
                    playIndex(index);
                break;
            case "com.garsavia.audioplayer.PLAY":
                playCurrent();
                break;
            case "com.garsavia.audioplayer.PLAY_INDEX":
                int i = extras.getInt("index");
                // The index is checked against the queue size before the shuffle mapping.
                if (i >= 0 && i < playlist.getSize()) {
                    // map the list position to the shuffled order
                    synchronized (playlist) {
                        if (playlist.shuffle)
                            i = playlist.reverseShuffleMap.get(i);
                    }
                    playIndex(i);
                }
                break;
        }

        // Not sticky, so the system does not recreate the service with a null intent after killing
        // it.
        return Service.START_NOT_STICKY;
    }

    /**
     * Binding is not supported; commands arrive only through startService.
     */
    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    /**
     * Posted with no track when playback stops or the queue ends, and with the track from
     * publishTrackMetadata.
     */
    public static final class TrackChangedEvent {
        public final boolean hasTrack;
        public final Episode2 track;

        public TrackChangedEvent() {
            hasTrack = false;
            track = null;
        }

        public TrackChangedEvent(Episode2 track) {
            hasTrack = true;
            this.track = track;
        }
    }

    /**
     * Posted at the end of each updatePlaybackState with the isPlaying result.
     */
    public static final class PlaybackStateEvent {
        public final boolean playing;

        public PlaybackStateEvent(boolean playing) {
            this.playing = playing;
        }
    }

    /**
     * Carries no data; its arrival alone triggers the notification re-post.
     */
    public static final class ArtworkAvailableEvent { }

}
