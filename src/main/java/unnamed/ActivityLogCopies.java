package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The QSO entries whose copies in their activity logs are to be written back
 * (RadioOperatingController.repairActivityLog): the entries it was made with; pending() hands a
 * snapshot, so a repair does not see later changes to the caller's list.
 */
public final class ActivityLogCopies {
    public final List entries;

    public ActivityLogCopies(List entries) {
        this.entries = entries;
    }

    public synchronized List pending() {
        return entries == null ? new ArrayList() : new ArrayList(entries);
    }
}
