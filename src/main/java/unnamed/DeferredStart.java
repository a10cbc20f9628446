package unnamed;

/** Polls a deferred QSO start again: runs the hub's next attempt. */
public final class DeferredStart implements Runnable {
    public final RuntimeServiceHub hub;
    public final int attempts;
    public final int kind;

    public DeferredStart(RuntimeServiceHub hub, int attempts, int kind) {
        this.hub = hub;
        this.attempts = attempts;
        this.kind = kind;
    }

    @Override
    public final void run() {
        hub.scheduleDeferredStart(attempts + 1);
    }
}
