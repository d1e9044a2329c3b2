/*
 * Orders strings in natural String order. Media.joinNames sorts names with it.
 */
package app.content;

import java.util.Comparator;

public final class NameComparator implements Comparator {

    @Override
    public final int compare(Object obj, Object obj2) {
        return ((String) obj).compareTo((String) obj2);
    }
}
