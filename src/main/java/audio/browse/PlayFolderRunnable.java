/*
 * Holds a folder and an activity and, when run, calls AudioBrowseFragment.playFolder, so playback
 * can wait until the folder's contents are loaded.
 */
package audio.browse;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import app.content.Container;

public final class PlayFolderRunnable implements Runnable {

    private final Container container;
    private final Activity activity;

    public PlayFolderRunnable(Container container, FragmentActivity activity) {
        this.container = container;
        this.activity = activity;
    }

    @Override
    public void run() {
        AudioBrowseFragment.playFolder(container, activity);
    }
}
