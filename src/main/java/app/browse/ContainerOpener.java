/*
 * Runnable that scans the cached listing stored under "V_S" in the media index for the first child
 * whose title equals the target name. It opens that child in the browse activity, passing its id
 * and bundled form. It is meant to run once that listing has been loaded, and it does nothing when
 * no title matches.
 */
package app.browse;

import android.content.Intent;

import app.cache2.MediaIndex;
import app.content.BrowseNode;
import app.content.Container;
import app.content.ContainerPage;

import com.garsavia.ui.BrowseCDSActivity;

public final class ContainerOpener implements Runnable {
    public final EpisodeDetailsFragment fragment;
    public final MediaIndex store;
    public final String targetName;

    public ContainerOpener(EpisodeDetailsFragment fragment, MediaIndex store,
                            String targetName) {
        this.fragment = fragment;
        this.store = store;
        this.targetName = targetName;
    }

    @Override
    public final void run() {
        for (BrowseNode node : ((ContainerPage) store.getObject("V_S")).children) {
            if (!node.title.equals(targetName)) continue;
            Intent intent = new Intent(fragment.getActivity(), BrowseCDSActivity.class);
            intent.setAction("BROWSE_ID");
            intent.putExtra("containerId", node.id);
            // The matched node is cast to Container, so a child whose title matches must be a
            // container.
            intent.putExtra("container", ((Container)node).toBundle());
            fragment.startActivity(intent);
            break;
        }

    }

}
