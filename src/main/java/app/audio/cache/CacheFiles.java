package app.audio.cache;

import com.garsavia.audioplayer.AudioPlayerService;

import app.content.Episode2;

import java.io.File;

public final class CacheFiles {
	
	// Public methods ----------------------------------------------------------------------------
	
	/**
	 * Returns the cached file of the specified track. If it doesn't exist, returns null when
	 * completeOnly is set, otherwise the partially downloaded file (which might not exist).
	 */
	public static File getCachedFile(final Episode2 track, final boolean completeOnly, final boolean deletePartialFile) {
		// The cached name is the track path under audioCacheDir. The partial file adds ".dat", for
		// example "x" becomes "x.dat".
		File file = new File(AudioPlayerService.audioCacheDir, track.getPath());
		if (file.exists()) {
			if (deletePartialFile)
				CacheFiles.deletePartialFile(track);
			return file;
		}
		
		if (!completeOnly) {
			return new File(file + ".dat");
		}
		return null;
	}

	/** Delete the partially downloaded file if it exists. */
    public static void deletePartialFile(final Episode2 queuedTrack) {
    	// A null track is ignored.
    	if (queuedTrack == null) return;
    	File partialFile = new File(AudioPlayerService.audioCacheDir, queuedTrack.getPath() + ".dat");
    	if (partialFile.exists()) {
    		partialFile.delete();
    	}
    }
}
