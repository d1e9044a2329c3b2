/*
 * Orders browse nodes by String.compareTo on their titles, so uppercase letters sort before
 * lowercase.
 */
package audio.browse;

import app.content.BrowseNode;

import java.util.Comparator;

public final class TitleComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        BrowseNode p1 = (BrowseNode)o1;
        BrowseNode p2 = (BrowseNode)o2;
        return p1.title.compareTo(p2.title);
    }
}
