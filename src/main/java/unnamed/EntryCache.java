package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The log entries read from the QSO journal when there is no logbook service: the QSOs outside
 * any activation (pendingEntries), those logged under one (otherEntries), and the per-call lookups
 * made from them. The lists are rebuilt only when the journal's version has moved on.
 */
public final class EntryCache {
    public final ReceiveWindowHistory source;
    public List pendingEntries = Collections.EMPTY_LIST;
    public List otherEntries = Collections.EMPTY_LIST;
    // Sorted, read-only matches per upper-cased call; cleared whenever the lists are rebuilt.
    public final LinkedHashMap byCall = new LinkedHashMap();
    public long loadedVersion = -1L;

    public EntryCache(ReceiveWindowHistory source) {
        this.source = source;
    }

    public synchronized void ensureLoaded() {
        long version;
        synchronized (source) {
            version = source.version;
        }
        if (version == loadedVersion) {
            return;
        }
        ArrayList pending = new ArrayList();
        ArrayList other = new ArrayList();
        for (QsoRecord2 entry : source.snapshotEntries()) {
            // As the logbook's own partition: a QSO with a primary program belongs to an activation.
            if (entry.hasActivity()) {
                other.add(entry);
            } else {
                pending.add(entry);
            }
        }
        pending.sort(new EntryComparator(2));
        other.sort(new EntryComparator(2));
        pendingEntries = Collections.unmodifiableList(pending);
        otherEntries = Collections.unmodifiableList(other);
        byCall.clear();
        loadedVersion = version;
    }
}
