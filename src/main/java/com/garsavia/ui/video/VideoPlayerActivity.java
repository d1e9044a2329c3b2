/*
 * Runs a full-screen video player and its controls. Playback settings come from the intent extras:
 * title, id, duration, live, transcoded, mimeType and subtitlesUrl. Several main-thread Handler
 * runnables share the activity's fields: one refreshes the position label and seek bar, one hides
 * the controls after 5 s, one applies a seek 500 ms after the last request, and one shows subtitle
 * cues every 100 ms. onPause stops playback and sets videoView to null, which sends the later
 * lifecycle callbacks down the recovery path. onResumeFragments then offers a ResumeDialog, and
 * playback errors show a PlaybackErrorDialog; both call retryPlayback, which rebinds the view and
 * restarts playback from a saved position in seconds.
 */
package com.garsavia.ui.video;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.videoplayer.ServiioVideoView;
import com.garsavia.videoplayer.ServiioVideoView.PlaybackState;

import app.browse.dialog.BaseThemedActivity;
import app.browse.dialog.JumpToPositionDialogFragment;
import app.content.Media;
import app.log.ErrorLogger;
import app.paging.PagingState;
import app.util3.HttpClients;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeMap;

/**
 * Video playback activity.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class VideoPlayerActivity extends BaseThemedActivity implements JumpToPositionDialogFragment.PositionListener {
    /**
     * System UI flags applied to the decor view.
     */
    public static int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    /**
     * Set to null after stopPlayback in onPause or after a playback error, so every use checks it
     * first; getPlaybackState reports IDLE while it is null, and retryPlayback looks it up in the
     * layout again.
     */
    public ServiioVideoView videoView;
    public ImageView playPauseButton, subtitlesButton;
    public ProgressBar loadingProgress;

    public View controlsLayout;
    public SeekBar seekBar;
    public TextView positionText, totalDurationText;
    public TextView subtitlesText;

    /**
     * Length in seconds. It is the seek bar's maximum and is compared with
     * getCurrentPositionInSeconds; seeks multiply by 1000 before calling seekTo.
     */
    public int duration = 0;
    public boolean transcoded = false, live = false;
    public String mimeType, subtitlesUrl;
    /**
     * seeking is true while the user drags the seek bar thumb. bufferingFinished makes the hide
     * after the first buffering happen only once.
     */
    public boolean controlsVisible = false, subtitlesEnabled = false, subtitlesLoaded = false,
                   seeking = false, bufferingFinished = false;
    /**
     * Cues sorted by key, with start and end compared against getCurrentPosition. Null before
     * loading finishes and also after a failed load; subtitlesLoaded tells the two cases apart.
     */
    public TreeMap<Integer, PagingState> subtitles;
    /**
     * Resume position in seconds. onPause only overwrites it when it is 0, retryPlayback resets it
     * to 0, and it survives recreation through onSaveInstanceState.
     */
    public int savedPosition;

    public Handler hideControlsHandler = new Handler();
    /**
     * Hides only while playing, so a paused or seeking video keeps its controls on screen.
     */
    public Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (getPlaybackState() == PlaybackState.PLAYING)
                setControlsVisible(false);
        }
    };

    public Handler seekHandler = new Handler();
    /**
     * Applies the seek bar value, in seconds, as a millisecond seek and restarts the controls'
     * auto-hide. scheduleSeek posts it after a 500 ms delay, so rapid key presses end in one seek.
     */
    public Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            if (!App.seekAllowed)
                return;
            int position = seekBar.getProgress();
            if (videoView != null) {
                videoView.seekTo(position * 1000);
                showControls(true);
            }
        }
    };

    public Handler subtitleHandler = new Handler();
    /**
     * Walks the cues in ascending key order. A cue containing the position is shown and ends the
     * walk, and each cue already passed hides the text. Example with cues 1000–2000 and 3000–4000:
     * at 2500 the first cue hides the text and the second is skipped; at 3500 the first hides and
     * the second shows.
     */
    public Runnable subtitleRunnable = new Runnable() {
        @Override
        public void run() {
            if (getPlaybackState() == PlaybackState.PLAYING && videoView.isPlaying()) {
                if (subtitles != null) {
                    int position = videoView.getCurrentPosition();
                    for (PagingState subtitle : subtitles.values()) {
                        if (position >= subtitle.start && position <= subtitle.end) {
                            showSubtitle(subtitle);
                            break;
                        } else if (position > subtitle.end) {
                            showSubtitle(null);
                        }
                    }
                } else if (subtitlesLoaded) {
                    setSubtitlesEnabled(false);
                    Toast.makeText(App.instance, "Failed to decode subtitles", Toast.LENGTH_SHORT).show();
                }
            }
            // Keeps polling every 100 ms while enabled, even when not playing; setSubtitlesEnabled
            // and onPause remove it.
            if (subtitlesEnabled)
                subtitleHandler.postDelayed(this, 100);
        }
    };

    public Handler progressHandler = new Handler();
    /**
     * While seeking, the label follows the seek bar thumb so the player's stale position does not
     * overwrite the user's choice. Otherwise the label and bar follow playback, and live streams
     * keep their disabled bar untouched.
     */
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoView != null) {
                if (getPlaybackState() == PlaybackState.SEEKING || seeking) {
                    int position = seekBar.getProgress();
                    positionText.setText(Media.formatDuration(position));
                } else {
                    int currentPositionInSeconds = videoView.getCurrentPositionInSeconds();
                    positionText.setText(Media.formatDuration(currentPositionInSeconds));
                    if (!live) {
                        seekBar.setProgress(currentPositionInSeconds);
                        // Buffer percentage scaled to seconds: 40% buffered of a 600 s video gives
                        // a secondary progress of 240.
                        if (!videoView.transcoded)
                            seekBar.setSecondaryProgress(videoView.getBufferPercentage() * duration / 100);
                    }
                }
            }
            // Always reposts itself: every 500 ms while the controls are visible, every 5000 ms
            // otherwise. Callers remove pending runs before calling run() directly, so only one
            // chain is active.
            progressHandler.postDelayed(this, controlsVisible ? 500 : 5000);
        }
    };

    /**
     * Dialog fragment offering to resume interrupted playback.
     */
    public static class ResumeDialog extends DialogFragment {

        /**
         * Cannot be dismissed by the user; the only choices are finishing the activity or resuming
         * at the saved position from the arguments.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedState) {
            final int position = getArguments().getInt("position");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            builder.setPositiveButton(R.string.resume, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((VideoPlayerActivity)getActivity()).retryPlayback(position);
                }
            });
            builder.setMessage(R.string.error_playback_interrupted);
            return builder.create();
        }
    }

    /**
     * Dialog fragment for handling fatal errors during playback.
     */
    public static class PlaybackErrorDialog extends DialogFragment {

        /**
         * Chooses the message from the error extra. For MEDIA_ERROR_IO, the flag saying whether
         * the player had been prepared separates a dropped connection from a failed connect; every
         * other extra gets the generic message. Retry resumes at the seek bar position captured in
         * onError.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedState) {
            final int extra = getArguments().getInt("extra");
            final boolean haveRecievedDataThisSession = getArguments().getBoolean("haveRecievedDataThisSession");
            final int position = getArguments().getInt("position");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((VideoPlayerActivity)getActivity()).retryPlayback(position);
                }
            });

            switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                if (haveRecievedDataThisSession)
                    builder.setMessage(R.string.error_network_interrupted);
                else
                    builder.setMessage(R.string.error_failed_to_connect);
                break;
            default:
                builder.setMessage(R.string.error_cannot_play_video);
                break;
            }
            return builder.create();
        }
    }

    /**
     * Configures the views, listeners and seek behaviour, then starts playback on a delay or
     * restores saved state.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        themeEnabled = false;
        setupActivity(savedInstanceState, R.layout.video_player, false);

        // Without a logged-in session, the saved state is discarded, the session is cleared and
        // the activity finishes before any view is wired up.
        if (!App.instance.isLoggedIn()) {
            if (savedInstanceState != null)
                savedInstanceState.clear();
            App.instance.logout();
            finish();
            return;
        }

        // Large screens keep the navigation bar, so HIDE_NAVIGATION is dropped and the padding
        // reserved for the bar is removed. uiFlags is static, so the change also holds for later
        // instances in the process.
        if (getResources().getBoolean(R.bool.large_screen)) {
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            findViewById(R.id.navigationBarPadding).setVisibility(View.GONE);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        // A value of View.VISIBLE means the system bars came back; the layout flags are reapplied
        // and the controls are shown with their auto-hide timer.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int v) {
                if (v == View.VISIBLE) {
                    // Our UI is now visible, so re-enable being in fullscreen.
                    getWindow().getDecorView().setSystemUiVisibility(uiFlags);
                    showControls(true);
                }
            }
        });

        videoView = (ServiioVideoView)findViewById(R.id.videoView);
        playPauseButton = (ImageView)findViewById(R.id.imageViewPlayPause);
        subtitlesButton = (ImageView)findViewById(R.id.buttonSubtitles);
        loadingProgress = (ProgressBar)findViewById(R.id.progressBarLoading);

        controlsLayout = findViewById(R.id.layoutControls);
        seekBar = (SeekBar)controlsLayout.findViewById(R.id.seekBar);
        positionText = (TextView)controlsLayout.findViewById(R.id.textViewDuration1);
        totalDurationText = (TextView)controlsLayout.findViewById(R.id.textViewDuration2);

        subtitlesText = (TextView)findViewById(R.id.textViewSubtitles);
        subtitlesText.setVisibility(View.GONE);

        // The id extra must be present, because equals is called on it.
        Bundle arguments = getIntent().getExtras();
        String title = arguments.getString("title");
        String mediaId = arguments.getString("id");

        // The default preferences are written only when the media id differs from the stored one.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VideoPlayerActivity.this);
        String lastMediaId = prefs.getString("videoPlayerLastResourceId", null);
        if (!mediaId.equals(lastMediaId)) {
            SharedPreferences.Editor editor = prefs.edit().putString("videoPlayerLastResourceId", mediaId);
            editor.apply();
        }

        getSupportActionBar().setTitle(title);

        duration = arguments.getInt("duration");
        live = arguments.getBoolean("live");

        // Live streams get a disabled seek bar, and the total label shows the live text at its
        // natural width; no seek listener is attached for them below.
        if (live) {
            seekBar.setEnabled(false);
            ViewGroup.LayoutParams layoutParams = totalDurationText.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            totalDurationText.setLayoutParams(layoutParams);
            totalDurationText.setText(getString(R.string.live_stream));
        } else {
            totalDurationText.setText(Media.formatDuration(duration));
            seekBar.setMax(duration);
            seekBar.setProgress(0);
            seekBar.setSecondaryProgress(0);
        }

        positionText.setText(Media.formatDuration(0));

        transcoded = arguments.getBoolean("transcoded");
        mimeType = arguments.getString("mimeType");

        subtitlesUrl = arguments.getString("subtitlesUrl");
        if (subtitlesUrl == null) {
            // No subtitles - hide the subtitles button.
            subtitlesButton.setVisibility(View.GONE);
        } else {
            // There are subtitles - enable the subtitles button.
            subtitlesButton.setImageResource(R.drawable.ic_btn_subtitles_disabled);
            subtitlesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSubtitlesEnabled(!subtitlesEnabled);
                }
            });
        }

        // Toggles only from PLAYING or from IDLE/PAUSED; taps during PREPARING or SEEKING only
        // refresh the icon.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoView != null) {
                    PlaybackState state = videoView.state;
                    if (state == PlaybackState.PLAYING)
                        videoView.pause();
                    else if (state == PlaybackState.IDLE || state == PlaybackState.PAUSED)
                        videoView.start();
                }
                updateControls();
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                updateControls();
            }
        });

        // The spinner follows buffering. The first time buffering ends with the controls up, they
        // are hidden once; later buffering ends leave controls the user opened alone.
        videoView.setOnBufferingStatusChangedListener(new ServiioVideoView.BufferingStatusListener() {
            @Override
            public void onBufferingStatusChanged(boolean isBuffering) {
                loadingProgress.setVisibility(isBuffering ? View.VISIBLE : View.GONE);

                // Hide the controls once, when the first buffering has finished.
                if (!isBuffering && !bufferingFinished && controlsVisible) {
                    bufferingFinished = true;
                    setControlsVisible(false);
                }
            }
        });

        // Only ACTION_DOWN is consumed, and it toggles the controls. A pending auto-hide is
        // cancelled before hiding so it cannot fire later.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (controlsVisible) {
                        hideControlsHandler.removeCallbacks(hideControlsRunnable);
                        setControlsVisible(false);
                    } else {
                        showControls(true);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        // A completion more than 10 s before the known duration is reported, unless the position
        // reads 0. Example with duration 600: 500 is reported, 595 is not. The activity closes
        // either way.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                int position = videoView != null ? videoView.getCurrentPositionInSeconds() : 0;
                if (position != 0 && position < duration - 10)
                    ErrorLogger.report(new IllegalStateException("onCompletion called too early. Current position " + position + "/" + duration));

                finish();
            }
        });

        // Captures the seek bar position as the retry point and shows the error dialog under the
        // tag that onResumeFragments checks, so no resume dialog is stacked on it. Then videoView
        // is set to null so later handlers and onPause skip it. Returning true marks the error as
        // handled by this listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (videoView != null) {
                    updateControls();

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    int position = seekBar.getProgress();
                    boolean haveRecievedDataThisSession = videoView.prepared;
                    Fragment dialog = new PlaybackErrorDialog();
                    Bundle arguments = new Bundle();
                    arguments.putInt("what", what);
                    arguments.putInt("extra", extra);
                    arguments.putInt("position", position);
                    arguments.putBoolean("haveRecievedDataThisSession", haveRecievedDataThisSession);
                    dialog.setArguments(arguments);
                    transaction.add(dialog, "DIALOG_FRAGMENT");
                    transaction.commit();

                    videoView = null;
                }
                return true;
            }
        });

        if (!live) {
            // Seeks happen immediately only for user drags; programmatic setProgress calls from
            // the progress runnable and the media keys pass fromUser false and go through
            // scheduleSeek instead.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!App.seekAllowed)
                        return;
                    else if (fromUser) {
                        if (videoView != null) {
                            videoView.seekTo(progress * 1000);
                            showControls(true);
                        }
                    }
                }

                // Pauses during a drag and sets seeking so the label follows the thumb. The
                // controls stay up with no auto-hide while the finger is down.
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (getPlaybackState() == PlaybackState.PLAYING) {
                        showControls(false);
                        videoView.pause();
                        seeking = true;
                    }
                }

                // Seeks to the final thumb position and clears seeking, but only when the view is
                // paused or playing.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    PlaybackState state = getPlaybackState();
                    if (state == PlaybackState.PAUSED || state == PlaybackState.PLAYING) {
                        int position = seekBar.getProgress();
                        if (videoView != null) {
                            videoView.seekTo(position * 1000);
                            showControls(true);
                        }
                        seeking = false;
                    }
                }
            });
        }

        // Controls start visible and hide after 5 s unless buffering hides them first.
        showControls(true);
        updateControls();

        // On first creation playback starts after 200 ms. On recreation only the saved position is
        // read back and playback is not started here.
        if (savedInstanceState == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // videoView will be null if the MediaPlayer has been stopped in onPause().
                    if (videoView == null || isFinishing())
                        return;

                    videoView.setVideo(getIntent().getData(), mimeType, transcoded);
                    videoView.requestFocus();
                    videoView.start();
                }
            }, 200);
        } else {
            savedPosition = savedInstanceState.getInt("position");
        }

        // Subtitles are fetched again on every creation, and a saved enabled flag turns polling
        // back on; cues appear once loading completes.
        if (subtitlesUrl != null) {
            new SubtitleLoadTask().execute(subtitlesUrl);
            if (savedInstanceState != null) {
                if (savedInstanceState.getBoolean("subtitlesEnabled"))
                    setSubtitlesEnabled(true);
            }
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video_player, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every handled key returns true even when the state makes it do nothing, so the key never
     * reaches the superclass.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (getPlaybackState() == PlaybackState.PAUSED) {
                videoView.start();
                updateControls();
                showControls(true);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (getPlaybackState() == PlaybackState.PLAYING) {
                videoView.pause();
                updateControls();
                showControls(true);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_INFO) {
            if (controlsVisible)
                setControlsVisible(false);
            else
                showControls(false);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            // Fast-forward steps 5 s on the seek bar and defers the real seek through
            // scheduleSeek.
            if (videoView != null && videoView.state != PlaybackState.IDLE && videoView.state != PlaybackState.PREPARING) {
                if (!live) {
                    int progress = seekBar.getProgress() + 5;
                    // Overshooting the end jumps to 15 s before it. With duration 100 and progress
                    // 98, the step gives 103, which becomes 85.
                    if (progress > duration)
                        progress = duration - 15;
                    seekBar.setProgress(progress);
                    scheduleSeek();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            if (videoView != null && videoView.state != PlaybackState.IDLE && videoView.state != PlaybackState.PREPARING) {
                if (!live) {
                    // Rewind steps back 5 s and clamps at 0.
                    int progress = seekBar.getProgress() - 5;
                    if (progress < 0)
                        progress = 0;
                    seekBar.setProgress(progress);
                    scheduleSeek();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_CAPTIONS) {
            if (subtitlesUrl != null)
                setSubtitlesEnabled(!subtitlesEnabled);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Shows the jump dialog only if one with the same tag is not already open; the chosen time
        // comes back through onPositionChosen.
        if (item.getItemId() == R.id.menu_item_jump_to) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag(JumpToPositionDialogFragment.TAG) == null) {
                JumpToPositionDialogFragment fragment = new JumpToPositionDialogFragment();
                Bundle arg = new Bundle();
                arg.putInt("duration", this.duration);
                fragment.setArguments(arg);
                fragment.show(fragmentManager, JumpToPositionDialogFragment.TAG);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onPause() {
        // Keeps an existing nonzero resume position and otherwise records the current second. Then
        // it stops playback and drops the view reference, so onResumeFragments will offer to
        // resume.
        if (videoView != null) {
            savedPosition = savedPosition == 0 ? videoView.getCurrentPositionInSeconds() : savedPosition;
            videoView.stopPlayback();
            videoView = null;
        }
        // Stops the subtitle and progress loops; onResume restarts progress, and subtitle polling
        // restarts in retryPlayback or setSubtitlesEnabled.
        subtitleHandler.removeCallbacks(subtitleRunnable);
        progressHandler.removeCallbacks(progressRunnable);
        super.onPause();
    }

    @Override
    public final void onResume() {
        // Removing before running keeps a single self-reposting chain.
        progressHandler.removeCallbacks(progressRunnable);
        progressRunnable.run();
        super.onResume();
    }

    @Override
    public final void onResumeFragments() {
        super.onResumeFragments();
        // Runs after fragments resume, so a transaction can be committed here. The tag check stops
        // it from stacking on an existing error or resume dialog.
        if (videoView == null && !isFinishing()) {
            // Playback has been stopped; offer to resume it.
            loadingProgress.setVisibility(View.VISIBLE);
            if (getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT") == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                Fragment dialog = new ResumeDialog();
                Bundle arguments = new Bundle();
                arguments.putInt("position", savedPosition);
                dialog.setArguments(arguments);
                transaction.add(dialog, "DIALOG_FRAGMENT");
                // If commit throws IllegalStateException, the failure is reported and the player
                // closes.
                try {
                    transaction.commit();
                } catch (IllegalStateException e) {
                    // The commit was rejected; report it and close the player.
                    ErrorLogger.report(e);
                    finish();
                }
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate: the position is restored to savedPosition and the subtitle flag
        // turns subtitles back on.
        outState.putInt("position", savedPosition);
        outState.putBoolean("subtitlesEnabled", subtitlesEnabled);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onPositionChosen(long seconds) {
        // Ignored until the player has left IDLE and PREPARING; the seconds are narrowed to int
        // and converted to milliseconds.
        if (videoView != null && videoView.state != PlaybackState.IDLE && videoView.state != PlaybackState.PREPARING) {
            int position = (int)seconds;
            videoView.seekTo(position * 1000);
        }
    }

    // Class methods
    // -------------

    /**
     * @return The current playback state, or <code>PlaybackState.IDLE</code> if the video view has been stopped.
     */
    public final PlaybackState getPlaybackState() {
        if (videoView == null)
            return PlaybackState.IDLE;
        else
            return videoView.getState();
    }

    /**
     * Schedules a seek for the time currently specified on the seek bar.
     */
    public final void scheduleSeek() {
        // From PLAYING or PAUSED, the view is marked SEEKING and paused, so the progress runnable
        // shows the seek bar value and the play button ignores taps. The pending seek is then
        // replaced: three fast-forward presses within 500 ms starting at 60 give one seek to 75.
        PlaybackState state = getPlaybackState();
        if (state == PlaybackState.PLAYING || state == PlaybackState.PAUSED) {
            videoView.state = PlaybackState.SEEKING;
            videoView.pause();
            updateControls();
            showControls(false);
        }
        seekHandler.removeCallbacks(seekRunnable);
        seekHandler.postDelayed(seekRunnable, 500);
    }

    /**
     * Shows/hides the controls and enables/disables the full screen UI flags accordingly.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void setControlsVisible(boolean controlsVisible) {
        // Showing brings back the action bar and leaves fullscreen. Hiding replaces the decor
        // flags with HIDE_NAVIGATION alone and enters fullscreen.
        this.controlsVisible = controlsVisible;
        if (controlsVisible) {
            getSupportActionBar().show();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getSupportActionBar().hide();
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        controlsLayout.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        playPauseButton.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);

        // Restarts the progress chain so its 500 ms or 5000 ms interval matches the new visibility
        // at once.
        progressHandler.removeCallbacks(progressRunnable);
        progressRunnable.run();
    }

    // Subtitle methods
    // ----------------

    /**
     * Asynchronously downloads and parses the subtitles from the given URL.
     */
    public final class SubtitleLoadTask extends AsyncTask<String, Integer, Object> {

        /**
         * Runs off the main thread. It resolves the URL through the client, parses the stream, and
         * sets subtitles to null on I/O or argument errors; the latter are also reported. The
         * connection is always disconnected.
         */
        @Override
        public Object doInBackground(String... params) {
            String subtitlesUrl = params[0];
            if (subtitlesUrl != null) {
                TreeMap<Integer, PagingState> parsed;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) HttpClients.openConnection(new URL(App.instance.cdsClient.buildUrl(subtitlesUrl)));
                    parsed = ErrorLogger.parseSubtitles(connection.getInputStream());
                } catch (IOException e) {
                    Log.w("SubtitlesUtils", "[parseSrt]", e);
                    parsed = null;
                } catch (IllegalArgumentException e) {
                    Log.w("SubtitlesUtils", "[parseSrt]", e);
                    ErrorLogger.report(e);
                    parsed = null;
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }

                // Marking the load finished lets an already running subtitle loop notice a null
                // result and disable subtitles. A successful load posts the loop onto the
                // main-thread handler if the user turned subtitles on.
                subtitles = parsed;
                subtitlesLoaded = true;

                if (subtitles != null && subtitlesEnabled)
                    subtitleHandler.post(subtitleRunnable);
            }

            return null;
        }
    }

    /**
     * Enables/disables the subtitles depending on the given flag.
     */
    public final synchronized void setSubtitlesEnabled(boolean subtitlesEnabled) {
        this.subtitlesEnabled = subtitlesEnabled;
        subtitlesButton.setImageResource(subtitlesEnabled ? R.drawable.ic_btn_subtitles : R.drawable.ic_btn_subtitles_disabled);
        subtitleHandler.removeCallbacks(subtitleRunnable);
        showSubtitle(null);

        if (subtitlesEnabled) {
            subtitleHandler.post(subtitleRunnable);
        }
    }

    /**
     * Shows the given subtitle on screen, or hides the subtitle text if it is null.
     */
    public final void showSubtitle(PagingState subtitle) {
        // INVISIBLE keeps the text view's space in the layout, unlike the GONE used in onCreate.
        // Cue text is rendered as HTML.
        if (subtitle == null) {
            subtitlesText.setVisibility(View.INVISIBLE);
        } else {
            subtitlesText.setText(Html.fromHtml(subtitle.token));
            subtitlesText.setVisibility(View.VISIBLE);
        }
    }

    // UI methods
    // ----------

    /**
     * Shows the controls and, if <code>animate</code> is set, starts a timer to hide them again.
     */
    public final void showControls(boolean animate) {
        // Any pending hide is cancelled first. With animate set, a fresh 5 s hide timer starts;
        // otherwise the controls stay until something hides them.
        hideControlsHandler.removeCallbacks(hideControlsRunnable);
        if (animate)
            hideControlsHandler.postDelayed(hideControlsRunnable, 5000);
        setControlsVisible(true);
    }

    /**
     * Attempts to resume the current media from position <code>seekTo</code>.
     */
    public final void retryPlayback(int seekTo) {
        // The view is looked up again if onPause or an error dropped it. Playback restarts from
        // the given second, and subtitle polling stopped by onPause resumes.
        if (videoView == null)
            videoView = (ServiioVideoView)findViewById(R.id.videoView);
        videoView.setVideoAndSeek(getIntent().getData(), transcoded, seekTo);

        if (subtitles != null && subtitlesEnabled)
            subtitleHandler.post(subtitleRunnable);

        updateControls();
        // Cleared so the next onPause records the new playback position instead of this one.
        savedPosition = 0;
    }

    /**
     * Updates the play/pause button and progress spinner according to the video view's state.
     */
    public final void updateControls() {
        PlaybackState state = getPlaybackState();
        // A null state counts as preparing, so the spinner shows. The pause icon appears only
        // while PLAYING.
        boolean preparing = (state == null || state == PlaybackState.PREPARING);
        loadingProgress.setVisibility(preparing ? View.VISIBLE : View.GONE);
        playPauseButton.setImageResource((state == PlaybackState.PLAYING) ? R.drawable.media_pause : R.drawable.media_play);
    }
}
