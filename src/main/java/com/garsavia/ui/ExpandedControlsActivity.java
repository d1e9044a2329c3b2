/*
 * Shows and controls the media of the current cast session. onCreate looks up the session through
 * the shared CastContext and closes the activity when there is no session or no remote media
 * client. Otherwise it keeps the client, writes the metadata title into the title view and wires
 * the button, whose clicks toggle playback and then redraw the icon through updatePlayPause.
 */
package com.garsavia.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.garsavia.R;

import app.log.ErrorLogger;

/**
 * Expanded controls for the media playing on the cast device: its title and a play/pause button.
 * Opened by the cast notification and after a video is sent to the device.
 */
public class ExpandedControlsActivity extends AppCompatActivity
{
    public RemoteMediaClient remoteMediaClient;
    public ImageView playPauseButton;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expanded_controls);

        CastSession session = null;
        try {
            // A RuntimeException from the Cast framework is logged and leaves session null, so the
            // check below closes the activity instead of the exception ending it.
            session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        } catch (RuntimeException e) {
            ErrorLogger.logException(e);
        }
        // Without a session there is nothing to control.
        if (session == null || session.getRemoteMediaClient() == null) {
            finish();
            // The return keeps the rest of onCreate from using a null client.
            return;
        }
        remoteMediaClient = session.getRemoteMediaClient();

        MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
        // Media without metadata leaves the title view as the layout sets it.
        if (mediaInfo != null && mediaInfo.getMetadata() != null) {
            ((TextView) findViewById(R.id.textViewTitle))
                .setText(mediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE));
        }

        playPauseButton = findViewById(R.id.imageViewPlayPause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remoteMediaClient.togglePlayback();
                updatePlayPause();
            }
        });
        updatePlayPause();
    }

    public final void updatePlayPause()
    {
        // Needs both fields set by onCreate; the icon follows what the client's isPlaying reports
        // when it is called.
        playPauseButton.setImageResource(remoteMediaClient.isPlaying() ? R.drawable.media_pause : R.drawable.media_play);
    }
}
