/*
 * Gives the base audio-player widget provider the large layout and turns its thumbnail on.
 */
package com.garsavia.audioplayer;

import com.garsavia.R;

import app.audio.cache.AudioPlayerAppWidgetProviderBase;

public class AudioPlayerAppWidgetProviderLarge extends AudioPlayerAppWidgetProviderBase {

    @Override
    public final int getLayoutId() {
        return R.layout.appwidget_audio_player_large;
    }

    @Override
    public final boolean showsThumbnail() {
        return true;
    }
}
