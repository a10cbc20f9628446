package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * capacity is only stored here; this class enforces no limit.
 */
public final class EntryStore {
    public final int capacity;
    public final LinkedHashMap entriesByKey = new LinkedHashMap<>();
    public final ArrayList orderedEntries = new ArrayList<>();

    public EntryStore(int capacity) {
        this.capacity = capacity;
    }
}
