package app.content;

import app.util.Texts;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * toPath gives "browse/" followed by mode, encoded id, sort, pageIndex, requestType and offset,
 * separated by slashes. The segments come from Texts helpers.
 */
public final class BrowseRequest
extends Request {

    public final String id;

    public final String parentId;

    public final String title;

    public final int sort;

    public final int mode;

    public final int pageIndex;

    public final String encodedId;

    public final String toPath() {
        StringBuilder buf = Texts.newBuilderWith("browse/");
        buf.append(Texts.flavorName(this.mode));
        buf.append('/');
        // The id is URL-encoded, so a '/' inside it becomes %2F and cannot add path segments.
        buf.append(this.encodedId);
        buf.append('/');
        buf.append(Texts.browseFlagName(this.sort));
        buf.append('/');
        buf.append(Texts.browseFilterName(this.pageIndex));
        buf.append('/');
        buf.append(this.requestType);
        buf.append('/');
        buf.append(this.offset);
        return buf.toString();
    }

    public BrowseRequest(ContainerPage parent) {
        this(parent.id, parent.parentId, parent.title, 1);
    }

    public BrowseRequest(Container parent) {
        // Item containers browse with sort 2 and all other containers with sort 1.
        this(
            parent.id, parent.parentId, parent.title, parent.itemContainer ? 2 : 1);
    }

    public BrowseRequest(String id2, String parentId2, String title2, int sort2) {
        this(id2, parentId2, title2, sort2, defaultMode);
    }

    public BrowseRequest(String id2, String parentId2, String title2, int sort2, int mode2) {
        this.id = id2;
        this.parentId = parentId2;
        this.title = title2;
        this.sort = sort2;
        this.mode = mode2;
        // Every request built here starts at page index 1.
        this.pageIndex = 1;
        try {
            this.encodedId = URLEncoder.encode(id2, "UTF-8");
            // Only this id starts at offset 100; every other id keeps the default of 0.
            if (id2.equals("A_R")) {
                this.offset = 100;
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this throw is not expected in practice.
            throw new RuntimeException(Texts.concatTwo("Failed to encode id : ", id2), e);
        }
    }

    @Override
    public final String getId() {
        return this.id;
    }
}
