package unnamed;

/** Retries starting a deferred QSO transmission once the transmitter is free again. */
public final class DeferredTxRetry implements Runnable {
    public final RuntimeServiceHub hub;
    public final PreparedQso prepared;
    public final int attempts;
    public final int kind;

    public DeferredTxRetry(RuntimeServiceHub hub, PreparedQso prepared, int attempts, int kind) {
        this.hub = hub;
        this.prepared = prepared;
        this.attempts = attempts;
        this.kind = kind;
    }

    @Override
    public final void run() {
        hub.startDeferredTx(attempts + 1, prepared);
    }
}
