/*
 * An in-memory index of content entities keyed by string id, with a second map from a key derived
 * from a folder's id to that folder's page token. The constructor builds a root folder with id
 * "0", adds three child containers "A", "I" and "V" titled from string resources, and registers it
 * through addObject. putFolder and getObjectByType use the plain id for Request.defaultMode and
 * the id plus Texts.productName(type) for other modes, so a folder stored with one type is found
 * only when looked up with that same type.
 */
package app.cache2;

import android.content.Context;

import com.garsavia.R;

import app.content.Container;
import app.content.ContainerPage;
import app.content.Entity;
import app.content.BrowseNode;
import app.content.Request;

import app.util.Texts;

import app.log.ErrorLogger;

import java.util.HashMap;

public final class MediaIndex {

    public HashMap<String, Entity> objects = new HashMap<>();
    /**
     * Maps ErrorLogger.toKey(folder id) to that folder's page token; an entry is written only when
     * the token is non-null, and a later put for the same id replaces it.
     */
    public HashMap<String, String> keys = new HashMap<>();
    public ContainerPage rootFolder;

    public MediaIndex(Context context) {
        ContainerPage rootFolder = new ContainerPage();
        rootFolder.id = "0";
        rootFolder.parentId = "";

        rootFolder.children.add(new Container(
                "A", context.getString(R.string.folder_audio), rootFolder.id));
        rootFolder.children.add(new Container(
                "I", context.getString(R.string.folder_image), rootFolder.id));
        rootFolder.children.add(new Container(
                "V", context.getString(R.string.folder_video), rootFolder.id));
        rootFolder.title = "ROOT";

        this.rootFolder = rootFolder;
        addObject(rootFolder);
    }

    @Deprecated
    public final Entity getObjectByType(String id, int type) {
        // Default mode reads the plain id; any other mode appends the product name for that type,
        // matching the key putFolder writes.
        if (type == Request.defaultMode) return objects.get(id);
        return objects.get(Texts.newBuilderWith(id).append(Texts.productName(type)).toString());
    }

    public final void addObject(Entity object) {
        String objectId = object.getId();

        // Only ContainerPage objects carry a page token; other entities go straight into objects.
        if (object instanceof ContainerPage) {
            ContainerPage folder = (ContainerPage) object;
            if (folder.pageToken != null) keys.put(ErrorLogger.toKey(objectId), folder.pageToken);
        }
        // A second object with the same id replaces the first.
        objects.put(objectId, object);
    }

    public final void putFolder(ContainerPage object, int type) {
        String objectId = object.id;
        // A null token leaves any earlier token for this id in keys untouched.
        if (object.pageToken != null) {
            keys.put(ErrorLogger.toKey(objectId), object.pageToken);
        }
        if (type == Request.defaultMode ) {
            objects.put(objectId, object);
        } else {
            objects.put(
                    Texts.newBuilderWith(objectId).append(Texts.productName(type)).toString(), object);
        }
    }

    public final ContainerPage findFolder(BrowseNode node) {
        // Returns null when nothing is stored under node.id, and throws ClassCastException when
        // the stored entity is not a ContainerPage.
        return (ContainerPage) objects.get(node.id);
    }

    @Deprecated
    public final Entity getObject(String id) {
        return objects.get(id);
    }
}
