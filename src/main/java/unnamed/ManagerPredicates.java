package unnamed;

import java.util.function.Predicate;

/**
 * Tests on queue entries that need their queue manager. Kind 10 picks the entries whose station
 * the operator ignores, so they are taken out of the CQ candidates.
 */
public final class ManagerPredicates implements Predicate {
    public final int kind;
    public final QsoQueueManager manager;

    public ManagerPredicates(int kind, QsoQueueManager manager) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public boolean test(Object value) {
        if (kind == 10) {
            return manager.isIgnored(((RadioQso) value).callsign);
        }
        throw new IllegalStateException("No queue test of kind " + kind);
    }
}
