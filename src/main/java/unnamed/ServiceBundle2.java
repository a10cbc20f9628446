package unnamed;

public final class ServiceBundle2 {
    public final QsoSession store;
    public final TxCoordinator radio;
    public final QsoQueueManager network;
    public final CycleController keyer;
    public final CachedValue audio;
    public final RadioStartupHelper display;
    public final long timeoutMs;

    public ServiceBundle2(
        QsoSession store,
        TxCoordinator radio,
        QsoQueueManager network,
        CycleController keyer,
        CachedValue audio,
        RadioStartupHelper display
    ) {
        super();
        this.store = store;
        this.radio = radio;
        this.network = network;
        this.keyer = keyer;
        this.audio = audio;
        this.display = display;
        // Always 150 ms.
        this.timeoutMs = Math.max(0L, 150L);
    }

    /**
     * Clears the store's timer before resetting audio; the other services are left as they are.
     */
    public final void shutdown() {
        this.store.clearTimer();
        this.audio.reset();
    }

    /**
     * Builds a BoundedQueue with no payload, 0 and Long.MIN_VALUE for the given kind.
     */
    public static BoundedQueue newFailure(int kind) {
        return new BoundedQueue(kind, null, 0L, Long.MIN_VALUE);
    }
}
