package unnamed;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches the activation spot table (and any further tables given) for a spot subscription, as
 * SyncTask does for the sync tables: a change reruns the subscription's refresh while it is still
 * observing. The changed table names are not read.
 */
public final class TableObserver
extends RoomTableObserver {
    public final AtomicBoolean observing;
    public final Runnable refresh;

    public TableObserver(String[] tables, AtomicBoolean observing, Runnable refresh) {
        super("operator_activation_spot_state", tables);
        this.observing = observing;
        this.refresh = refresh;
    }

    @Override
    public final void applyFlags(Set changedTables) {
        if (observing.get()) {
            refresh.run();
        }
    }
}
