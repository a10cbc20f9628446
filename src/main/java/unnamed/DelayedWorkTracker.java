/*
 * Bundles a work scheduler and a delay runner with an initially empty pending-work map, and logs
 * under a tag built from the class name.
 */
package unnamed;

import java.util.HashMap;

public final class DelayedWorkTracker {
    public static final String TAG = TaggedLogger.tagFor("DelayedWorkTracker");
    public final WorkScheduler context;
    public final DelayRunner store;
    public final HashMap pending;

    public DelayedWorkTracker(WorkScheduler context, DelayRunner store, Frame frame) {
        this.context = context;
        this.store = store;
        this.pending = new HashMap<>();
    }

}
