package unnamed;

/**
 * An activity's claim on the radio runtime, queued in the application's runtime coordinator until
 * the previous runtime has shut down; the runtime is then handed to the activity's session through
 * target. cancelled is set when the activity is destroyed first, so a later hand-over skips it.
 */
public final class CleanupRequest {
    public final ValueTriple coordinator;
    public final LocalCacheStore target;
    public volatile boolean cancelled;

    public CleanupRequest(ValueTriple coordinator, LocalCacheStore target) {
        this.coordinator = coordinator;
        this.target = target;
    }
}
