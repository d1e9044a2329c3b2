/*
 * Holds the fields shared by browse results: containers and media items.
 */
package app.content;

import app.content.MediaQuery.Category;

public abstract class BrowseNode {

    public String context;

    public String id;

    public String parentId;

    public String thumbnailUrl;

    public String title;

    public Category type;
}
