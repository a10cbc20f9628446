package unnamed;

/**
 * The two delayed pollers that run while the app is active; both are stopped together when the
 * network tasks shut down.
 */
public final class PollerPair {
    public final DelayedRunner primary;
    public final DelayedRunner secondary;

    public PollerPair(DelayedRunner primary, DelayedRunner secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
