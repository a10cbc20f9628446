/*
 * Holds a read-only snapshot of backup locations and a certificate count. The constructor copies
 * the given list item by item into a new list, so later changes to the caller's list do not show
 * here.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BackupPayload {
    public final List locations;
    public final int certificateCount;

    public BackupPayload(
            ArrayList locations,
            int certificateCount) {
        ArrayList copy =
                new ArrayList(locations.size());
        for (Object item : locations) {
            copy.add(item);

        }
        this.locations =
                Collections.unmodifiableList(
                        copy);
        this.certificateCount = certificateCount;
    }
}
