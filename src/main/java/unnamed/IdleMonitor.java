package unnamed;

/**
 * The app's idle watch: the tracker that activity is recorded on (DeferredCleanup's default kind
 * records each user interaction there and refreshes it).
 */
public final class IdleMonitor {
    public final IdleTracker tracker;

    public IdleMonitor(IdleTracker tracker) {
        this.tracker = tracker;
    }
}
