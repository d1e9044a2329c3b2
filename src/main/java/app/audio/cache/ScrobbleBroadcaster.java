package app.audio.cache;

import android.content.Intent;

import app.content.Episode2;
import com.garsavia.App;

public final class ScrobbleBroadcaster {
	public static boolean enabled;

	/**
	 * Sends a play-state broadcast for a scrobbling app, with the track's artist and album.
	 * Nothing is sent when disabled, when the track is null or live, when its
	 * id starts with "A_F", or when it has no artist. state is sent minus one.
	 */
	public static void broadcastPlayState(Episode2 currentTrack, int state) {
		if(!enabled || currentTrack == null || currentTrack.live ||
				currentTrack.id.startsWith("A_F")) return;
		String track = currentTrack.title;
		String artist = currentTrack.artist;
		String album = currentTrack.album;
		int duration = currentTrack.duration;
	    if(artist == null || artist.isEmpty()) return;
	    Integer trackNum = currentTrack.trackNumber;
	    Intent bCast = new Intent("com.adam.aslfms.notify.playstatechanged");
	    bCast.putExtra("app-name", "GarsaVia");
	    bCast.putExtra("app-package", "com.garsavia");
	    bCast.putExtra("state", state - 1);
	        bCast.putExtra("track", track);
	        bCast.putExtra("artist", artist);
	        if(album != null && !album.isEmpty()) {
	            bCast.putExtra("album", album);
	        }
	        bCast.putExtra("duration", duration);
	        if(trackNum != null)
	            bCast.putExtra("track-number", trackNum);
	    App.instance.sendBroadcast(bCast);
	}
}
