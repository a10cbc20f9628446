/*
 * Snapshots a waterfall buffer and an item list into a readiness summary: warning, error and ready
 * lists plus four counts.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ReadinessReport {
    public final List warnings;
    public final List errors;
    public final List readyItems;
    public final int sentCount;
    public final int receivedCount;
    public final int slotCount;
    public final int retryCount;

    public ReadinessReport(WaterfallBuffer buffer, ItemList list) {
        // warnings and errors are unmodifiable copies of their sources. readyItems is not copied
        // and shares buffer.flags.
        this.warnings = Collections.unmodifiableList(new ArrayList((ArrayList) buffer.rows));
        this.errors = Collections.unmodifiableList(new ArrayList((List) list.items));
        this.readyItems = (List) buffer.flags;
        // The counts are copied as they stand at construction: buffer width, buffer head, list
        // position and buffer count.
        this.sentCount = buffer.width;
        this.receivedCount = buffer.head;
        this.slotCount = list.position;
        this.retryCount = buffer.count;
    }
}
