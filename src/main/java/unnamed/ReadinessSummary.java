package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The operating readiness summary the status panel lists: one ReadinessEntry per subsystem
 * (radio, time and location, activation reference, log storage, connectivity), copied so later
 * changes do not show.
 */
public final class ReadinessSummary {
    public final List<ReadinessEntry> entries;

    public ReadinessSummary(List<ReadinessEntry> entries) {
        this.entries = entries == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /** The worst status of the entries: 1 ready, 2 warning, 3 blocked; 1 when there are none. */
    public int worstStatus() {
        int worst = 1;
        for (ReadinessEntry entry : entries) {
            worst = Math.max(worst, entry.status);
        }
        return worst;
    }
}
