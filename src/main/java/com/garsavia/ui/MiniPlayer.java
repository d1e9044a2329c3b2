/*
 * A fragment strip that mirrors the audio player: it shows the current track's title, subtitle and
 * thumbnail with a play/pause button, and hides its parent view when no track is present. Theme
 * drawables are read in onCreate and views are bound in onCreateView. onResume fills the views
 * from the playback queue and only then registers on the event bus, and onPause unregisters.
 * Between those two calls, track-change and playback-state events keep the views current. Tapping
 * the strip opens the full player, and the button sends a play/pause intent to the service.
 */
package com.garsavia.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.audioplayer.AudioPlayerService;
import com.garsavia.ui.audio.AudioPlayerActivity;
import com.squareup.otto.Subscribe;

import app.browse.dialog.BaseFragment;
import app.content.Episode2;
import image.ImageLoader;

public class MiniPlayer extends BaseFragment
{
    @BindView(R.id.imageView)
    public ImageView mImageView;
    @BindView(R.id.textViewTitle)
    public TextView mTextViewTitle;
    @BindView(R.id.textViewSubtitle)
    public TextView mTextViewSubtitle;
    @BindView(R.id.buttonPlayPause)
    public ImageButton mImageButtonPlayPause;
    @BindView(R.id.progressBarLoading)
    public ProgressBar mProgressBarLoading;

    /**
     * Theme-resolved icons, read once in onCreate and reused by every later state change.
     */
    public Drawable playIcon;
    public Drawable pauseIcon;
    public Drawable blankThumbnail;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // extract image resources from current theme
        final TypedArray styledAttrs = getActivity().obtainStyledAttributes(new int[]{
            R.attr.buttonMediaPlay,
            R.attr.buttonMediaPause,
            R.attr.blankThumbnailAudio,
        });
        // Indices follow the order of the attribute array above: 0 is play, 1 is pause and 2 is
        // the blank thumbnail.
        playIcon = styledAttrs.getDrawable(0);
        pauseIcon = styledAttrs.getDrawable(1);
        blankThumbnail = styledAttrs.getDrawable(2);
        // recycle returns the typed array to the system, so it must not be read after this line.
        styledAttrs.recycle();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_mini_player, container, false);
        ButterKnife.bind(this, view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(getActivity(), AudioPlayerActivity.class));
            }
        });

        mImageButtonPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Only the PLAY_PAUSE action is sent here; the button icon is not changed until a
                // PlaybackStateEvent arrives.
                getActivity().startService(new Intent("com.garsavia.audioplayer.PLAY_PAUSE", null, getActivity(), AudioPlayerService.class));
            }
        });

        return view;
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        Episode2 episode = App.instance.getPlaybackQueue().getCurrentTrack();
        // A track counts only when the queue has one and the service instance exists, so a queued
        // track with no service instance shows the empty state.
        boolean hasTrack = (episode != null && AudioPlayerService.instance != null);
        if (hasTrack) {
            showTrack(episode);
            mImageButtonPlayPause.setImageDrawable(AudioPlayerService.isPlaying() ? pauseIcon : playIcon);
        } else {
            ImageLoader imageLoader = App.instance.imageLoader;
            // Cancelling any pending load keeps a late thumbnail from replacing the blank one set
            // next.
            if (imageLoader != null)
                imageLoader.cancel(mImageView);
            mImageView.setImageDrawable(blankThumbnail);
            mImageButtonPlayPause.setImageDrawable(playIcon);
            mTextViewTitle.setText(null);
            mTextViewSubtitle.setText(null);
        }
        updateVisibility(hasTrack);

        // Registering after the views are filled lets later events overwrite this snapshot; the
        // matching unregister in onPause stops updates while the fragment is not resumed.
        App.instance.eventBus.register(this);
    }

    @Override
    public final void onPause()
    {
        App.instance.eventBus.unregister(this);

        super.onPause();
    }

    public final void showTrack(Episode2 episode)
    {
        mTextViewTitle.setText(episode.title);
        // Line breaks in the display title become separators, so "A\nB" shows as "A - B".
        mTextViewSubtitle.setText(episode.getDisplayTitle().replace("\n", " - "));
        if (episode.thumbnailUrl != null) {
            App.instance.imageLoader
                .loadTrack(episode)
                .into(mImageView);
        } else {
            // Cancelling first stops an earlier track's thumbnail from landing after the blank
            // image is set.
            App.instance.imageLoader.cancel(mImageView);
            mImageView.setImageDrawable(blankThumbnail);
        }
    }

    public final void updateVisibility(boolean hasTrack)
    {
        // Without an attached activity the view may be gone, so nothing is changed.
        if (isActivityGone())
            return;

        // the parent view is shown or hidden; the fragment transactions below are never reached
        if (hasTrack) {
            ((View)getView().getParent()).setVisibility(View.VISIBLE);
        } else if (!hasTrack) {
            ((View)getView().getParent()).setVisibility(View.GONE);
        } else if (hasTrack && !isVisible()) {
            getActivity().getSupportFragmentManager().beginTransaction().show(this).commit();
        } else if (!hasTrack && isVisible()) {
            getActivity().getSupportFragmentManager().beginTransaction().hide(this).commit();
        }
    }

    @Subscribe
    public void onAudioTrackChanged(AudioPlayerService.TrackChangedEvent event)
    {
        // An event with no track leaves the old text in place, but the visibility call below hides
        // the strip.
        if (event.hasTrack)
            showTrack(event.track);
            
        updateVisibility(event.hasTrack);
    }

    @Subscribe
    public void onAudioPlaybackStateChanged(AudioPlayerService.PlaybackStateEvent state) {
        mImageButtonPlayPause.setImageDrawable(state.playing ? pauseIcon : playIcon);
        // Any state event also hides the loading spinner and shows the button again.
        mImageButtonPlayPause.setVisibility(View.VISIBLE);
        mProgressBarLoading.setVisibility(View.GONE);
    }
}
