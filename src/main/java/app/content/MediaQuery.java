/*
 * Holds the result of a media query. kind and id together form the identity that getId returns.
 * Results are held as a flat items list, which starts empty, or as CategoryGroup entries in
 * children, which stays null until it is assigned. Each group is tagged with a Category whose
 * labelRes is the string resource used as its display label.
 */
package app.content;

import com.garsavia.R;

import java.util.ArrayList;

public final class MediaQuery extends Entity {

    public enum Category {
        ALL( R.string.all),
        // Video
        MOVIES(R.string.category_movies),
        EPISODES(R.string.category_episodes),
        SERIES(R.string.category_series),
        // Music
        ALBUMS(R.string.category_albums),
        MUSIC_TRACKS(R.string.category_music_tracks),
        ALBUM_ARTISTS(R.string.category_album_artists),
        // Generic
        FOLDERS(R.string.category_folders),
        FILES(R.string.category_files),
        // Online
        ONLINE_ITEMS(R.string.category_online_items),
        ONLINE_CONTAINERS(R.string.category_online_containers),

        UNKNOWN(R.string.category_unknown);

        public final int labelRes;

        Category(int labelRes) {
            this.labelRes = labelRes;
        }
    }

    public static final class CategoryGroup {
        public Category category;
        public ArrayList<BrowseNode> items;
        public int count;
    }


    public String kind;
    public String id;

    public ArrayList<CategoryGroup> children;
    public ArrayList<BrowseNode> items = new ArrayList<>();


    @Override
    public final String getId(){
        // Example: kind "search" and id "42" give "search|42". A null part shows up as the text
        // "null" through string concatenation.
        return kind + "|" + id;
    }

}
