/*
 * Orders programmes so that those whose group is in the set come first: it compares the right
 * item's membership with the left's, reversing the usual false-before-true order.
 */
package unnamed;

import java.util.Comparator;
import java.util.HashSet;

import kotlin.comparisons.ComparisonsKt;

public final class FavouriteFirstComparator implements Comparator {
    public final HashSet favourites;

    public FavouriteFirstComparator(HashSet favourites) {
        this.favourites = favourites;
    }

    @Override
    public final int compare(Object a, Object b) {
        Programme right = (Programme) b;
        Boolean inRight = this.favourites.contains(right.group());
        Programme left = (Programme) a;
        return ComparisonsKt.compareValues(inRight, this.favourites.contains(left.group()));
    }
}
