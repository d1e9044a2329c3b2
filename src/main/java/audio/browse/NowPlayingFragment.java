/*
 * Shows the track the playback queue currently points at, with its artwork, title, position, seek
 * bar and transport, shuffle and repeat buttons. Playback commands go to AudioPlayerService as
 * action intents rather than direct calls on the player. A 500 ms loop in updateRunnable compares
 * the bound track with the queue's current track: when they differ it rebinds through bindTrack,
 * and otherwise it refreshes position, buffer and button state through updateUi. bindTrack and
 * updateUi call each other, and the flags refreshPending and seekDisabled gate those calls.
 * Shuffle and repeat changes are written into the shared PlaybackQueue under its lock and saved to
 * default shared preferences.
 */
package audio.browse;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.audio.cache.PlaybackQueue;
import app.audio.cache.StreamTypes;
import app.browse.dialog.BaseFragment;
import app.content.Episode2;
import app.content.Media;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.audioplayer.AudioPlayerService;

public class NowPlayingFragment extends BaseFragment {

    public ImageView artwork, playPauseButton, shuffleButton, repeatButton;
    public TextView titleView, detailsView, errorView, positionView, durationView;
    public SeekBar seekBar;
    public View seekBarLayout;
    public Episode2 currentTrack;
    /**
     * Counts consecutive updateUi passes that are neither playing nor in player state 2 or 3.
     * Either of those resets it to 0, and once it passes 10 the updating flag is cleared.
     */
    public int idleTicks = 0;
    /**
     * seeking makes updateUi show a time taken from the seek bar instead of the player.
     * seekDisabled records that updateUi disabled the bar, so the bar is re-enabled only once.
     * refreshPending is set just before updateUi rebinds for a stream that cannot seek, and
     * cleared on a track change or by a later pass that is still buffering. updating keeps
     * startUpdating from starting the loop twice.
     */
    public boolean seeking = false, updating = false, seekDisabled, refreshPending = false;
    /**
     * Both handlers use the looper of the thread that constructs the fragment, so their posted
     * runnables run on that thread and touch the views there.
     */
    public Handler updateHandler = new Handler(), seekHandler = new Handler();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.audio_now_playing, container, false);
        artwork = (ImageView) view.findViewById(R.id.imageViewArtwork);
        titleView = (TextView) view.findViewById(R.id.textViewTitle);
        detailsView = (TextView) view.findViewById(R.id.textViewDetails);
        // Title and details start hidden. setTextOrHide in bindTrack shows them once a track with
        // text is bound.
        detailsView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        errorView = (TextView) view.findViewById(R.id.textViewError);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        positionView = (TextView) view.findViewById(R.id.textViewDuration1);
        durationView = (TextView) view.findViewById(R.id.textViewDuration2);
        seekBarLayout = view.findViewById(R.id.layoutSeekBar);

        view.findViewById(R.id.imageViewPrevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startService(new Intent("com.garsavia.audioplayer.PREVIOUS", null, getActivity(), AudioPlayerService.class));
                // Makes sure the polling loop is running so the change shows up; startUpdating
                // does nothing if the loop is already running.
                startUpdating();
            }
        });
        playPauseButton = (ImageView) view.findViewById(R.id.imageViewPlayPause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap while the queue is empty, so no play/pause command is sent when
                // there is nothing to play.
                if (App.instance.getPlaybackQueue().getSize() > 0) {
                    getActivity().startService(new Intent("com.garsavia.audioplayer.PLAY_PAUSE", null, getActivity(), AudioPlayerService.class));
                    startUpdating();
                }
            }
        });
        view.findViewById(R.id.imageViewNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startService(new Intent("com.garsavia.audioplayer.NEXT", null, getActivity(), AudioPlayerService.class));
                startUpdating();
            }
        });

        repeatButton = (ImageView) view.findViewById(R.id.imageViewRepeat);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleRepeatMode();
            }
        });

        shuffleButton = (ImageView) view.findViewById(R.id.imageViewShuffle);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShuffle();
            }
        });

        seekBar.setFocusable(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // With no current track the bar snaps back to 0. That setProgress call re-enters
                // this listener with fromUser false, so it sends nothing.
                if (App.instance.getPlaybackQueue().getCurrentTrack() == null) {
                    seekBar.setProgress(0);
                } else if (fromUser) {
                    // Only user drags send a seek. The value sent is the bar's progress, which
                    // updateUi keeps as a percentage of the duration, not a time; programmatic
                    // updates arrive with fromUser false and are ignored.
                    Intent seek = new Intent("com.garsavia.audioplayer.SEEK", null, getActivity(), AudioPlayerService.class);
                    seek.putExtra("percentage", progress);
                    getActivity().startService(seek);
                }
            }
        });

        // Set before the first bind so that, if the stream starts out unable to seek, the updateUi
        // call inside bindTrack does not rebind again on that pass.
        refreshPending = true;
        bindTrack();

        updateRepeatIcon();
        updateShuffleIcon();

        return view;
    }

    @Override
    public void onPause() {
        // Stops polling while the fragment is hidden; onResume restarts it through startUpdating.
        if (updating) {
            updating = false;
            updateHandler.removeCallbacks(updateRunnable);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        startUpdating();
        super.onResume();
    }

    /**
     * Runs 500 ms after pauseIfPlaying and sends the bar's current progress only when the player
     * reports state 4, 5 or 7. In any other state, or without a service or player, nothing is sent
     * and seeking stays set.
     */
    public Runnable seekRunnable = new Runnable() {
        public void run() {
            boolean seekable = false;
            if (AudioPlayerService.instance != null && AudioPlayerService.instance.player != null) {
                int state = AudioPlayerService.instance.player.state;
                if (state == 4 || state == 5 || state == 7) {
                    seekable = true;
                }
            }
            if (seekable) {
                final int progress = seekBar.getProgress();
                Intent seek = new Intent("com.garsavia.audioplayer.SEEK", null, getActivity(), AudioPlayerService.class);
                seek.putExtra("percentage", progress);
                getActivity().startService(seek);
                seeking = false;
            }
        }
    };

    public String getErrorMessage()
    {
        // A missing service counts as code 1, which means no error. Returning null makes
        // setTextOrHide hide the error view.
        if ((AudioPlayerService.instance != null ? AudioPlayerService.instance.lastErrorCode : 1) == 1) {
            return null;
        }

        int error = R.string.error_unknown;
        int code = (AudioPlayerService.instance != null ? AudioPlayerService.instance.lastErrorCode : 1);

        // Ordinals without a case, including 0 and 1, keep the generic unknown-error string;
        // ordinals 5 and 6 share one message.
        switch (StreamTypes.toOrdinal(code)) {
            case 2: error = R.string.error_invalid_authToken_music_player; break;
            case 3: error = R.string.error_failed_to_open_connection; break;
            case 4: error = R.string.error_network_interrupted; break;
            case 5: error = R.string.error_writing_to_sd_card; break;
            case 6: error = R.string.error_writing_to_sd_card; break;
            case 7: error = R.string.error_ssl_error; break;
        }

        String errorMessage = getActivity().getString(error);
        // Drops one trailing period so the message shows without it; a string ending in two
        // periods keeps one.
        if (errorMessage.endsWith(".")) {
            errorMessage = errorMessage.substring(0, errorMessage.length() - 1);
        }

        return errorMessage;
    }

    /**
     * Null text hides the view instead of showing an empty string. A null view is ignored, so
     * callers need no null check of their own.
     */
    public static void setTextOrHide(TextView view, String text)
    {
        if (view != null) {
            if (text != null) {
                view.setVisibility(View.VISIBLE);
                view.setText(text);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    public void pauseIfPlaying()
    {
        if (AudioPlayerService.isPlaying()) {
            Intent pause = new Intent("com.garsavia.audioplayer.PAUSE_IF_PLAYING", null, getActivity(), AudioPlayerService.class);
            getActivity().startService(pause);
        }
        // Removing the pending callback first keeps repeated calls from stacking up: only the last
        // call within 500 ms fires seekRunnable.
        seekHandler.removeCallbacks(seekRunnable);
        seekHandler.postDelayed(seekRunnable, 500);
    }

    public void startUpdating()
    {
        // The flag means that taps and onResume start at most one loop. The first pass runs at
        // once instead of after 500 ms.
        if (! updating) {
            updating = true;
            updateRunnable.run();
        }
    }

    public Runnable updateRunnable = new Runnable() {
        public void run() {
            // The tracks are compared by reference, so a different object for the same track still
            // triggers a full rebind. A track change clears refreshPending so the new track can
            // trigger its own rebind.
            if (currentTrack != null && currentTrack == App.instance.getPlaybackQueue().getCurrentTrack()) {
                updateUi();
            } else {
                refreshPending = false;
                bindTrack();
            }
            // The runnable reposts itself on every pass, whichever branch ran.
            updateHandler.postDelayed(updateRunnable, 500);
        }
    };

    public void updateRepeatIcon()
    {
        Context context = getActivity();
        // A detached fragment has no context to resolve themed attributes, so the icon is left as
        // it is.
        if (context == null) {
            return;
        }
        // Off comes from a theme attribute and follows the current theme, while single and all use
        // fixed drawables. Ordinals outside 0 to 2 leave the icon unchanged.
        switch (StreamTypes.toOrdinal(App.instance.getPlaybackQueue().repeatMode)) {
            case 2:
                repeatButton.setImageResource(R.drawable.media_repeat_all);
                break;
            case 1:
                repeatButton.setImageResource(R.drawable.media_repeat_single);
                break;
            case 0: {
                TypedArray t;
                t = context.obtainStyledAttributes(new int[]{R.attr.buttonMediaRepeatOff});
                repeatButton.setImageDrawable(t.getDrawable(0));
                t.recycle();
                break;
            }
        }
    }

    public void cycleRepeatMode()
    {
        int repeatMode = App.instance.getPlaybackQueue().repeatMode;

        // Mode values sit one above their ordinal; cycles off -> single -> all -> off
        switch (StreamTypes.toOrdinal(repeatMode)) {
            case 0: repeatMode = 2; break;
            case 1: repeatMode = 3; break;
            case 2: repeatMode = 1; break;
        }
        PlaybackQueue playbackQueue = App.instance.getPlaybackQueue();
        // The write is made under the queue's own lock, the same lock the playlist classes hold
        // when they reorder or read the queue.
        synchronized (playbackQueue) {
            playbackQueue.repeatMode = repeatMode;
        }

        // Stores the mode by name under audioPlayerRepeat; apply commits the change
        // asynchronously.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putString("audioPlayerRepeat", StreamTypes.repeatModeName(repeatMode))
                .apply();

        updateRepeatIcon();
    }

    public void updateShuffleIcon()
    {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        boolean shuffle = App.instance.getPlaybackQueue().shuffle;
        if (shuffle) {
            shuffleButton.setImageResource(R.drawable.media_shuffle_on);
        } else {
            TypedArray t = context.obtainStyledAttributes(new int[] {R.attr.buttonMediaShuffleOff });
            shuffleButton.setImageDrawable(t.getDrawable(0));
            t.recycle();
        }

    }

    public void toggleShuffle()
    {
        boolean shuffle = ! App.instance.getPlaybackQueue().shuffle;
        PlaybackQueue playbackQueue = App.instance.getPlaybackQueue();
        synchronized (playbackQueue) {
            boolean wasShuffled = playbackQueue.shuffle;
            playbackQueue.shuffle = shuffle;
            if (shuffle) {
                // Turning shuffle on hands the new order to reshuffle, while turning it off only
                // translates currentIndex.
                playbackQueue.reshuffle();
            } else if (wasShuffled) {
                // Map the shuffled position back to its place in the queue
                playbackQueue.currentIndex = playbackQueue.shuffleMap.get(playbackQueue.currentIndex);
            }
        }

        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putBoolean("audioPlayerShuffle", shuffle)
                .apply();

        updateShuffleIcon();
    }

    public void updateUi()
    {
        final Context context = getActivity();
        if (context == null) {
            return;
        }

        // The error text is checked again on every tick, so it disappears once the service's last
        // error code returns to 1.
        setTextOrHide(errorView, getErrorMessage());

        if (AudioPlayerService.isPlaying()) {
            idleTicks = 0;
            final TypedArray t = context.obtainStyledAttributes(new int[]{ R.attr.buttonMediaPause });
            playPauseButton.setImageDrawable(t.getDrawable(0));
            t.recycle();
        } else {
            final TypedArray t = context.obtainStyledAttributes(new int[]{ R.attr.buttonMediaPlay });
            playPauseButton.setImageDrawable(t.getDrawable(0));
            t.recycle();

            final int state = (AudioPlayerService.instance != null && AudioPlayerService.instance.player != null)
                    ? AudioPlayerService.instance.player.state
                    : 0;

            // While not playing, only states 2 and 3 keep the idle count at 0. For example, after
            // 11 ticks of 500 ms (about 5.5 s) paused in any other state, updating is cleared.
            final boolean bufferingOrConnecting = (state == 3 || state == 2);

            if (! bufferingOrConnecting) {
                idleTicks++;
                if (idleTicks > 10 && updating) {
                    updating = false;
                    updateHandler.removeCallbacks(updateRunnable);
                }
            } else {
                idleTicks = 0;
            }
        }

        // With no bound track this rebinds. bindTrack's null branch does not call updateUi, and
        // its non-null branch calls it with a bound track, so the mutual calls end after one
        // round.
        if (currentTrack == null) {
            bindTrack();
            return;
        }

        if (seeking) {
            // Shows the time the bar points at: progress 50 on a duration of 180 gives (50 * 180)
            // / 100 = 90.
            setTextOrHide(positionView, Media.formatDuration((seekBar.getProgress() * currentTrack.duration) / 100));
        } else {
            // Live tracks have no position or seek bar to update.
            if (! currentTrack.live) {
                final Integer position;
                // The position is read from the inner player only outside ordinals 0, 1 and 7.
                // Otherwise it is null and the display falls back to 0.
                if (AudioPlayerService.instance != null
                        && AudioPlayerService.instance.player != null
                        && ! (StreamTypes.toOrdinal(AudioPlayerService.instance.player.state) == 0
                        || StreamTypes.toOrdinal(AudioPlayerService.instance.player.state) == 1
                        || StreamTypes.toOrdinal(AudioPlayerService.instance.player.state) == 7)) {
                    position = (AudioPlayerService.instance.player.player != null) ? AudioPlayerService.instance.player.player.getCurrentPosition() : 0;
                } else {
                    position = null;
                }
                // Dividing by 1000 puts the position in the duration's units. For example, 90000
                // on a duration of 180 shows 90 and sets progress 90000 / 10 / 180 = 50, with
                // integer division truncating. A zero duration would divide by zero, so 0 is shown
                // instead.
                if (position != null && currentTrack.duration != 0) {
                    setTextOrHide(positionView, Media.formatDuration(position/ 1000));
                    seekBar.setProgress(position / 10 / currentTrack.duration);
                } else {
                    setTextOrHide(positionView, Media.formatDuration(0));
                    seekBar.setProgress(0);
                }

                final int bufferPercent = (AudioPlayerService.instance != null && AudioPlayerService.instance.player != null) ? AudioPlayerService.instance.player.bufferPercent : 0;

                // Seeking is blocked while the stream is not fully buffered and the player does
                // not report canSeek; a missing service or player counts as unable to seek.
                final boolean disableSeek = (bufferPercent != 100 && ! (AudioPlayerService.instance != null && AudioPlayerService.instance.player != null && AudioPlayerService.instance.player.canSeek));
                if (disableSeek) {
                    seekDisabled = true;
                    seekBar.setEnabled(false);
                } else if (seekDisabled) {
                    seekDisabled = false;
                    seekBar.setEnabled(true);
                }
                // The secondary progress shows the buffered percentage behind the playback
                // position.
                seekBar.setSecondaryProgress(bufferPercent);

                // When seeking is blocked and no refresh is pending, this flags one and rebinds.
                // Any other pass with buffering below 100 clears the flag, including the updateUi
                // call nested inside that bindTrack.
                if (disableSeek && ! refreshPending) {
                    refreshPending = true;
                    bindTrack();
                } else if (bufferPercent != 100) {
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Reads the queue's current track, then either fills every view from it and finishes with
     * updateUi, or resets the screen to an empty player when the queue has no current track.
     */
    public void bindTrack()
    {
        final Context context = getActivity();
        if (context == null) {
            return;
        }

        currentTrack = App.instance.getPlaybackQueue().getCurrentTrack();

        setTextOrHide(errorView, getErrorMessage());

        String thumbnail;
        // currentTrack is typed Episode2, so the instanceof test is false only for null.
        thumbnail = (currentTrack instanceof Episode2) ? currentTrack.thumbnailUrl : null;

        if (currentTrack != null) {

            if (thumbnail != null) {
                App.instance.imageLoader.loadTrack(currentTrack).fit().centerInside().into(artwork);
            } else {
                // With no thumbnail URL, cancel is called on the view before it gets the themed
                // blank placeholder.
                App.instance.imageLoader.cancel(artwork);
                final TypedArray t = context.obtainStyledAttributes(new int[] { R.attr.blankThumbnailAudio });
                artwork.setImageDrawable(t.getDrawable(0));
                t.recycle();
            }

            if (currentTrack.live) {
                // Layouts that have a seekBarLayout hide it as a group; otherwise the three views
                // are hidden one by one.
                if (seekBarLayout != null) {
                    seekBarLayout.setVisibility(View.GONE);
                } else {
                    positionView.setVisibility(View.GONE);
                    durationView.setVisibility(View.GONE);
                    seekBar.setVisibility(View.GONE);
                }
            } else {
                // The bar is re-enabled on every bind of a track that is not live, and updateUi
                // disables it again if the stream cannot seek yet.
                seekBar.setEnabled(true);
                if (seekBarLayout != null) {
                    seekBarLayout.setVisibility(View.VISIBLE);
                } else {
                    positionView.setVisibility(View.VISIBLE);
                    durationView.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                }
                setTextOrHide(  durationView, currentTrack.getFormattedDuration());
            }
            setTextOrHide(titleView, currentTrack.title);
            setTextOrHide(detailsView, currentTrack.getDisplayTitle());
            updateUi();
        } else {
            // Empty queue: the seek area stays visible but disabled and reads 0 for both position
            // and length. The blank artwork and the play icon come from one styled-attribute
            // lookup.
            seekBar.setEnabled(false);
            if (seekBarLayout != null) seekBarLayout.setVisibility(View.VISIBLE); else {
                positionView.setVisibility(View.VISIBLE);
                durationView.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.VISIBLE);
            }
            artwork.setTag(null);
            final TypedArray t = context.obtainStyledAttributes(new int[] { R.attr.blankThumbnailAudio, R.attr.buttonMediaPlay });
            artwork.setImageDrawable(t.getDrawable(0));
            playPauseButton.setImageDrawable(t.getDrawable(1));
            t.recycle();
            setTextOrHide(titleView, null);
            setTextOrHide(detailsView, null);
            setTextOrHide(positionView, Media.formatDuration(0));
            setTextOrHide(durationView, Media.formatDuration(0));
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
        }
    }
}
