/*
 * Pairs a CqMessage owner with a pending list that starts empty and has no element type.
 */
package unnamed;

import java.util.ArrayList;

public final class PendingList {
    public final CqMessage owner;
    public final ArrayList pending;

    public PendingList(CqMessage owner) {
        this.owner = owner;
        this.pending = new ArrayList<>();
    }
}
