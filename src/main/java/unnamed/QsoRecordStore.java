package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The activity's in-memory copy of the logged QSOs, keyed by record id in the order each id was
 * first stored. The logbook is rendered from its snapshot after each applied log change
 * (QsoCommitter.applyLogChange).
 */
public class QsoRecordStore {
    private final LinkedHashMap<String, QsoRecord2> records = new LinkedHashMap<>();

    /**
     * Stores the record under its id, replacing the one held there. Records are immutable (an edit
     * builds a new one through the with* copies), so storing the same instance again is no change
     * and returns false.
     */
    public synchronized boolean update(QsoRecord2 record) {
        return records.put(record.recordId, record) != record;
    }

    /** The stored records as a copy, so the caller can render it while the store changes. */
    public synchronized List<QsoRecord2> snapshot() {
        return new ArrayList<>(records.values());
    }
}
