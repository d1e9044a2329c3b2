/*
 * Holds one page of a container's children. Later pages can be merged into it with appendPage.
 * Nodes are kept in arrival order in children. childCount counts the nodes received so far, and
 * totalMatched holds the total last reported. The media type is resolved lazily from the id and
 * parentId, then cached. Only id, title, parentId, status and totalMatched survive toBundle and
 * the Bundle constructor; children, pageToken, scrollPosition and mediaType are not carried.
 */
package app.content;

import android.os.Bundle;

import app.audio.cache.StreamTypes;
import app.log.ErrorLogger;

import java.util.ArrayList;
import java.util.Iterator;

public final class ContainerPage
extends Entity {

    public String id;

    public String title;

    public String parentId;

    public ArrayList<BrowseNode> children = new ArrayList<>();

    public int childCount;

    public int totalMatched;

    public Integer scrollPosition;

    public String pageToken;

    public MediaType mediaType;

    @Override
    public final String getId() {
        return this.id;
    }

    /**
     * Linear scan in arrival order. Returns the first node with an equal id, or null when none
     * matches.
     */
    public final BrowseNode findChild(String id2) {
        Iterator it = this.children.iterator();
        while (it.hasNext()) {
            BrowseNode node = (BrowseNode) it.next();
            if (node.id.equals(id2)) {
                return node;
            }
        }
        return null;
    }

    public final MediaType getMediaType() {
        // Resolved once and then reused, so a later change to id or parentId does not update it.
        if (this.mediaType == null) {
            this.mediaType = ErrorLogger.resolveMediaType(this.id, this.parentId);
        }
        return this.mediaType;
    }

    /**
     * Merging requires the same container id, or IllegalArgumentException is thrown. Children and
     * childCount accumulate, for example 50 + 50 = 100, while totalMatched and pageToken take the
     * newer page's values.
     */
    public final void appendPage(ContainerPage nextResponse) {
        if (this.id.equals(nextResponse.id)) {
            this.children.addAll(nextResponse.children);
            this.childCount += nextResponse.childCount;
            this.totalMatched = nextResponse.totalMatched;
            this.pageToken = nextResponse.pageToken;
            return;
        }
        throw new IllegalArgumentException("nextResponse has a different id");
    }

    public ContainerPage() {
    }

    public ContainerPage(Container c) {
        this.id = c.id;
        this.parentId = c.parentId;
        this.title = c.title;
        this.totalMatched = c.childCount;
    }

    /**
     * Builds a page holding exactly one known node, so both counts are 1.
     */
    public ContainerPage(Container c, BrowseNode node) {
        this.id = c.id;
        this.parentId = c.parentId;
        this.title = c.title;
        this.children.add(node);
        int i = 1;
        this.childCount = 1;
        this.totalMatched = i;
    }

    public ContainerPage(Bundle b) {
        this.id = b.getString("id");
        this.title = b.getString("title");
        this.parentId = b.getString("parentId");
        // Decodes the ordinal that toBundle stored through StreamTypes.toOrdinal.
        this.status = StreamTypes.copyCodes(4)[b.getInt("status")];
        this.totalMatched = b.getInt("totalMatched");
    }

    public final Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("id", this.id);
        b.putString("title", this.title);
        b.putString("parentId", this.parentId);
        b.putInt("status", StreamTypes.toOrdinal(this.status));
        b.putInt("totalMatched", this.totalMatched);
        return b;
    }
}
