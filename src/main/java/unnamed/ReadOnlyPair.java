/*
 * Holds two lists as read-only snapshots copied at construction, so later changes to the caller's
 * lists do not show through. EMPTY holds two empty lists.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReadOnlyPair {
    public static final ReadOnlyPair EMPTY = new ReadOnlyPair(Collections.EMPTY_LIST, Collections.EMPTY_LIST);
    public final List first;
    public final List second;

    public ReadOnlyPair(List list, List list2) {
        this.first = Collections.unmodifiableList(new ArrayList(list));
        this.second = Collections.unmodifiableList(new ArrayList(list2));
    }
}
