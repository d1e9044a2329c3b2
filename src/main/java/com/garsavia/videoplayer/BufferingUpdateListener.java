/*
 * Receives media player buffering-progress callbacks and ignores every reported percentage.
 */
package com.garsavia.videoplayer;

import android.media.MediaPlayer;

public final class BufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {
	@Override
	public final void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Buffering percentage is not used
	}
}
