package unnamed;

/**
 * Mutable per-session state. The volatile flags are read across threads without the monitor.
 */
public final class SessionState {
    public final RuntimeServiceHub lock;
    public final RadioSession3 cache;
    // The same radio session state under the names the close, retune and transmit paths read it by.
    public final RadioSession3 store;
    public final RadioSession3 session;
    public long startTime;
    public long endTime;
    public volatile boolean paused;
    public SpotSupport pending;
    public int count;
    public SpotSupport current;
    public volatile boolean running;
    public volatile boolean stopped;

    public SessionState(LogForwarder forwarder) {
        this.lock = new RuntimeServiceHub(22);
        this.cache = new RadioSession3(forwarder);
        this.store = this.cache;
        this.session = this.cache;
    }

    /**
     * The monitor is held for the whole reset. markIdle runs in finally, so a failure cannot leave
     * the lock marked active.
     */
    public final synchronized void reset() {
        this.lock.markActive();
        try {
            this.current = null;
            this.pending = null;
            this.startTime = 0;
            this.endTime = 0;
            this.paused = false;
            this.stopped = false;
            this.count = 0;
            this.running = false;
        } finally {
            this.lock.markIdle();
        }
    }

    /**
     * Reads the session's tokens without its monitor, between two reads of the session lock's
     * counters (as TxCoordinator.snapshotSlot reads the slot): the reading is valid only when the
     * lock stayed idle and unchanged and the session was running and not stopped.
     */
    public static SessionReading of(SessionState states, RuntimeServiceHub flags) {
        if (states == null || flags == null) {
            return new SessionReading(false, null, null);
        }
        CounterSnapshot before = flags.snapshotCounters();
        SpotSupport primary = states.current;
        SpotSupport secondary = states.pending;
        boolean running = states.running && !states.stopped;
        CounterSnapshot after = flags.snapshotCounters();
        return new SessionReading(running && RuntimeServiceHub.isSameCounter(before, after), primary, secondary);
    }
}
