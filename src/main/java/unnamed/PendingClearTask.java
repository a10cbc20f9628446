/*
 * Runnable that ends a pending request on a PositionTracker: it clears inFlight, stops if the
 * tracker is closed, updates request state only for the current generation, then schedules the
 * next request.
 */
package unnamed;

// Clears pending request state
public final class PendingClearTask implements Runnable {
    public final PositionTracker owner;
    public final long expectedId;
    public final boolean clearHandle;
    public final boolean keepPending;

    public PendingClearTask(PositionTracker owner, long expectedId, boolean clearHandle, boolean keepPending) {
        this.owner = owner;
        this.expectedId = expectedId;
        this.clearHandle = clearHandle;
        this.keepPending = keepPending;
    }

    @Override
    public final void run() {
        owner.inFlight.set(false);
        if (owner.closed) {
            return;
        }
        // A different id means a newer generation started, so pendingRequest and failed stay
        // untouched while rescheduling still happens.
        if (expectedId == owner.generation) {
            if (clearHandle) {
                owner.pendingRequest = null;
            }
            owner.failed = !keepPending;
        }
        owner.scheduleRequest();
    }
}
