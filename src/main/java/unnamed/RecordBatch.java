package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An activation record and its related logbook entries, submitted together (ActionClickListener6
 * kind 1): the record first, then the entries in the order they were added.
 */
public final class RecordBatch {
    public final Activation record;
    private final ArrayList<RecordEntry> entries = new ArrayList<>();

    public RecordBatch(Activation record) {
        this.record = record;
    }

    public void add(RecordEntry entry) {
        entries.add(entry);
    }

    /** The entries added so far, in order; the list does not change with later adds. */
    public List<RecordEntry> entries() {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }
}
