package unnamed;

/**
 * Whether the activity's radio is on the air, and the transmission waiting for its slot. A
 * pending transmission counts as transmitting for pause and shutdown decisions, since it keys
 * the radio as soon as its slot starts.
 */
public final class TransmitTracker {
    public final Pending pending = new Pending();
    private boolean transmitting;

    public synchronized boolean isTransmitting() {
        return transmitting;
    }

    /** Keying the radio ends the wait: the pending transmission is now on the air. */
    public synchronized void keyed() {
        transmitting = true;
        pending.active = false;
    }

    public synchronized void unkeyed() {
        transmitting = false;
    }

    /** The transmission queued for the next slot; active from the request until it keys or is dropped. */
    public static final class Pending {
        public volatile boolean active;

        public void request() {
            active = true;
        }

        public void drop() {
            active = false;
        }
    }
}
