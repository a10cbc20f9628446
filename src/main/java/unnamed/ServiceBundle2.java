package unnamed;

public final class ServiceBundle2 {
    public final QsoSession store;
    public final TxCoordinator radio;
    public final QsoQueueManager network;
    public final CycleController keyer;
    public final CachedValue audio;
    public final RadioStartupHelper display;
    public final long timeoutMs;
    // The same services under the names the spot-tap decision reads them by.
    public final TxCoordinator coordinator;
    public final QsoSession session;
    public final QsoQueueManager queue;
    // The coordinator's TX status, under the name the spot-tap decision checks: the gate is open
    // while no busy or safety inhibit is active.
    public final StatusSnapshot2 gate;
    // The CQ response window the spot-tap decision opens when a QSO starts; it is kept in the audio
    // slot, so shutdown() closes it with the rest.
    public final SessionTimer timer;
    // The slot clock the tapped spot's reply boundary is read from.
    public final SlotClock timing = SlotClock.instance();
    // The peaks the hunter's call decision keeps.
    public final PeakTracker peaks = new PeakTracker();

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
        this.coordinator = radio;
        this.session = store;
        this.queue = network;
        this.gate = radio.status;
        this.timer = new SessionTimer(audio);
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

    /** Resets as shutdown does. */
    public final void reset() {
        shutdown();
    }

    /** A decision of the given kind with no payload, as newFailure builds it. */
    public static BoundedQueue decision(int kind) {
        return newFailure(kind);
    }

    /**
     * Builds a BoundedQueue with no payload, 0 and Long.MIN_VALUE for the given kind.
     */
    public static BoundedQueue newFailure(int kind) {
        return new BoundedQueue(kind, null, 0L, Long.MIN_VALUE);
    }
}
