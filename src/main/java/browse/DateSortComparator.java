/*
 * Orders browse nodes with containers first. Containers compare equal to each other, so a stable
 * sort leaves their order alone; media are then compared by releaseDate.
 */
package browse;

import app.content.BrowseNode;
import app.content.Container;
import app.content.Media;

import java.util.Comparator;

public final class DateSortComparator implements Comparator {
    @Override
    public final int compare(Object lhso, Object rhso) {
        BrowseNode lhs = (BrowseNode)lhso;
        BrowseNode rhs = (BrowseNode)rhso;
        final boolean lhsCont = lhs instanceof Container;
        final boolean rhsCont = rhs instanceof Container;
        return (lhsCont && rhsCont) ? 0 : lhsCont ? -1 : rhsCont ? 1 : ((Media)lhs).releaseDate.compareTo(((Media)rhs).releaseDate);
    }
}
