/*
 * Static one-line wrappers over JobInfo.Builder and AudioManager calls. The job helpers change the
 * given builder in place, and the volume helper reads the music stream's minimum volume.
 */
package app.util2;

import android.app.job.JobInfo;
import android.media.AudioManager;
import android.net.NetworkRequest;

public final class JobUtils {

    public static void setRequiredNetwork(JobInfo.Builder builder, NetworkRequest network) {
        builder.setRequiredNetwork(network);
    }

    public static void setImportantWhileForeground(JobInfo.Builder builder) {
        builder.setImportantWhileForeground(true);
    }

    public static int getMinStreamVolume(AudioManager audioManager) {
        return audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
    }
}
