/*
 * Gives the base audio-player widget provider the small layout and turns its thumbnail off.
 */
package com.garsavia.audioplayer;

import com.garsavia.R;

import app.audio.cache.AudioPlayerAppWidgetProviderBase;

public class AudioPlayerAppWidgetProviderSmall extends AudioPlayerAppWidgetProviderBase {

    @Override
    public final int getLayoutId() {
        return R.layout.appwidget_audio_player_small;
    }

    @Override
    public final boolean showsThumbnail() {
        return false;
    }
}
