/*
 * Orders browse nodes with all containers ahead of media. Two containers compare equal, so
 * Collections.sort keeps their order, and media are then compared by title with compareTo.
 */
package browse;

import app.content.BrowseNode;
import app.content.Container;

import java.util.Comparator;

public final class TitleSortComparator implements Comparator {
    @Override
    public final int compare(Object lhso, Object rhso) {
        BrowseNode lhs = (BrowseNode)lhso;
        BrowseNode rhs = (BrowseNode)rhso;
        final boolean lhsCont = lhs instanceof Container;
        final boolean rhsCont = rhs instanceof Container;
        return (lhsCont && rhsCont) ? 0 : lhsCont ? -1 : rhsCont ? 1 : lhs.title.compareTo(rhs.title);
    }
}
