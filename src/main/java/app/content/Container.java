/*
 * Describes one browsable folder. It can be built empty, from ids, from a Media item, or from a
 * Bundle. toBundle and the Bundle constructor round-trip id, title, parentId, itemContainer,
 * thumbnailUrl and context, but not childCount or cachedType. toNavigationBundle builds a Bundle
 * that describes this container's parent rather than the container itself, using the '/'-separated
 * context as the title trail.
 */
package app.content;

import android.os.Bundle;

import app.log.ErrorLogger;
import app.util.Texts;

public final class Container extends BrowseNode {

    /**
     * ContainerPage(Container) copies this count into totalMatched.
     */
    public int childCount = 0;

    public boolean itemContainer = false;

    public MediaType cachedType;

    /**
     * The bundle's id is this container's parent, and its parentId is that parent's parent. The
     * title is the last '/'-separated segment of context, and context becomes the remaining
     * prefix. For example, "Music/Albums/X" gives the title "X" and the context "Music/Albums". 47
     * is '/'. A context with no slash becomes the title alone, with no context key.
     */
    public final Bundle toNavigationBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("id", this.parentId);
        bundle.putString("parentId", ErrorLogger.parentIdOf(this.parentId));
        if (this.context != null) {
            int lastIndexOf = this.context.lastIndexOf(47);
            if (lastIndexOf == -1) {
                bundle.putString("title", this.context);
            } else {
                bundle.putString("title", this.context.substring(lastIndexOf + 1));
                bundle.putString("context", this.context.substring(0, lastIndexOf));
            }
        }
        return bundle;
    }

    @Override
    public final String toString() {
        StringBuilder buf = Texts.newBuilderWith("CONTAINER : ");
        buf.append(this.title);
        buf.append(" (");
        buf.append(this.id);
        buf.append(") with ");
        buf.append(this.childCount);
        buf.append(" children");
        return buf.toString();
    }

    public Container() {
    }

    public Container(String id2, String title2, String parentId2) {
        this.id = id2;
        this.title = title2;
        this.parentId = parentId2;
    }

    public Container(Media media) {
        // Marking the container as an item container makes BrowseRequest use browse flag 2.
        this.itemContainer = true;
        this.id = media.id;
        this.parentId = media.parentId;
        this.title = media.title;
        this.thumbnailUrl = media.thumbnailUrl;
        this.context = media.context;
    }

    /**
     * Reads the same keys that toBundle writes. childCount stays 0 and cachedType stays null after
     * a round trip.
     */
    public Container(Bundle b) {
        this.id = b.getString("id");
        this.title = b.getString("title");
        this.parentId = b.getString("parentId");
        this.itemContainer = b.getBoolean("itemContainer");
        this.thumbnailUrl = b.getString("thumbnailUrl");
        this.context = b.getString("context");
    }

    public final Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("id", this.id);
        b.putString("title", this.title);
        b.putString("parentId", this.parentId);
        b.putBoolean("itemContainer", this.itemContainer);
        b.putString("thumbnailUrl", this.thumbnailUrl);
        b.putString("context", this.context);
        return b;
    }
}
