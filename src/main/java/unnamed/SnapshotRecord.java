/*
 * Immutable holder for a priority, label, count, weight and entry list; the constructor stores the
 * scalars as given and keeps entries behind an unmodifiable view.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class SnapshotRecord {

    public final int priority;
    public final String label;
    public final int count;
    public final double weight;
    public final List entries;

    public SnapshotRecord(int priority, String label, int count, double weight, List entries) {
        this.priority = priority;
        this.label = label;
        this.count = count;
        this.weight = weight;
        List copy;
        // A null argument becomes an empty list, so the entries field is never null.
        if (entries == null) {
            copy = Collections.emptyList();
        } else {
            ArrayList items = new ArrayList<>(entries.size());
            Iterator iterator = entries.iterator();
            // copyNext is called once per pass and must advance the iterator, or the loop never
            // ends.
            while (iterator.hasNext()) {
                CollectionOps.copyNext(iterator, items);
            }
            copy = Collections.unmodifiableList(items);
        }
        this.entries = copy;
    }
}
