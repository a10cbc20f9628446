package unnamed;

/**
 * Helpers for enqueuing a chain of work (WorkTask kind 8): its log tag, and whether the chain
 * that was just written to the database holds any request for the schedulers to pick up.
 */
public final class WorkSpecUtils {
    public static final String TAG = TaggedLogger.tagFor("EnqueueRunnable");

    private WorkSpecUtils() {
    }

    /**
     * True when this step or any parent step holds at least one request. A step without requests
     * of its own still schedules when its parents brought work along.
     */
    public static boolean hasDependencies(ContinuationGraph continuation) {
        if (!continuation.work.isEmpty()) {
            return true;
        }
        for (ContinuationGraph parent : continuation.parents) {
            if (hasDependencies(parent)) {
                return true;
            }
        }
        return false;
    }
}
