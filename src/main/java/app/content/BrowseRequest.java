/*
 * Describes one browse call on a container and renders it as a slash-separated path. The
 * constructors that take a ContainerPage, a Container or raw ids all lead into the five-argument
 * constructor. That constructor fixes the filter, URL-encodes the id once for toPath, and sets the
 * starting offset. Offset and count are mutable fields inherited from Request, and toPath reads
 * them when it is called, so changes made after construction appear in the path.
 */
package app.content;

import app.util.Texts;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * toPath gives "browse/" followed by mode, encoded id, browse flag, filter, count and offset,
 * separated by slashes. The segments come from Texts helpers.
 */
public final class BrowseRequest
extends Request {

    public final String id;

    public final String parentId;

    public final String title;

    public final int browseFlag;

    public final int mode;

    public final int filter;

    public final String encodedId;

    public final String toPath() {
        StringBuilder buf = Texts.newBuilderWith("browse/");
        buf.append(Texts.flavorName(this.mode));
        buf.append('/');
        // The id is encoded once, in the constructor, so characters such as '/' in it cannot split
        // this path segment.
        buf.append(this.encodedId);
        buf.append('/');
        buf.append(Texts.browseFlagName(this.browseFlag));
        buf.append('/');
        buf.append(Texts.browseFilterName(this.filter));
        buf.append('/');
        buf.append(this.count);
        buf.append('/');
        buf.append(this.offset);
        return buf.toString();
    }

    public BrowseRequest(ContainerPage parent) {
        // Pages are always browsed with flag 1, because a ContainerPage has no item-container
        // marker.
        this(parent.id, parent.parentId, parent.title, 1);
    }

    public BrowseRequest(Container parent) {
        // Item containers browse with flag 2 and all other containers with flag 1.
        this(
            parent.id, parent.parentId, parent.title, parent.itemContainer ? 2 : 1);
    }

    public BrowseRequest(String id, String parentId, String title, int browseFlag) {
        // The mode is read from Request.defaultMode at construction time, so a later
        // setDeviceProfile call does not change requests that already exist.
        this(id, parentId, title, browseFlag, defaultMode);
    }

    public BrowseRequest(String id, String parentId, String title, int browseFlag, int mode) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.browseFlag = browseFlag;
        this.mode = mode;
        // Every request built here uses filter 1, "all".
        this.filter = 1;
        try {
            this.encodedId = URLEncoder.encode(id, "UTF-8");
            // The "A_R" container is the only id that starts at offset 100 instead of the
            // inherited 0.
            if (id.equals("A_R")) {
                this.offset = 100;
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(Texts.concatTwo("Failed to encode id : ", id), e);
        }
    }

    @Override
    public final String getId() {
        return this.id;
    }
}
