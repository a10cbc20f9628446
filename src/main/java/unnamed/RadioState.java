package unnamed;

/**
 * The radio's connection phase and whether its transmitter is keyed. Phases move DISCONNECTED ->
 * RX -> TX_RESERVED -> TX_ACTIVE, back through RECOVERING (or straight from a reservation) to RX;
 * dropping to DISCONNECTED and staying put are always allowed. An illegal move throws and leaves
 * phase and reason unchanged.
 */
public final class RadioState {
    private ConnectionState phase = ConnectionState.DISCONNECTED;
    private String reason = "startup";
    private volatile boolean keyed;
    private volatile long generation;

    public synchronized ConnectionState phase() {
        return phase;
    }

    public synchronized String summary() {
        return phase.name() + " (" + reason + ")";
    }

    /** A null target means DISCONNECTED; a null reason is kept as empty. */
    public synchronized void transition(ConnectionState next, String nextReason) {
        ConnectionState target = next != null ? next : ConnectionState.DISCONNECTED;
        if (!canTransition(phase, target)) {
            throw new IllegalStateException("Illegal radio state transition " + phase + " -> " + target);
        }
        // Each keying (a move into TX_ACTIVE) gets a fresh nanotime stamp, so a request made for an
        // older transmission can tell that it is stale.
        if (target == ConnectionState.TX_ACTIVE && phase != ConnectionState.TX_ACTIVE) {
            generation = System.nanoTime();
        }
        phase = target;
        reason = nextReason != null ? nextReason : "";
    }

    /** The nanotime stamp of the latest keying; 0 before the first. */
    public long generation() {
        return generation;
    }

    public void setKeyed(boolean keyed) {
        this.keyed = keyed;
    }

    public boolean isKeyed() {
        return keyed;
    }

    /**
     * Gives up a transmit reservation that never keyed: the release step runs first, then the
     * phase returns to RX. A phase other than TX_RESERVED is left alone once the step has run.
     */
    public void returnToRx(Runnable releaseStep) {
        releaseStep.run();
        synchronized (this) {
            if (phase == ConnectionState.TX_RESERVED) {
                keyed = false;
                transition(ConnectionState.RX, "transmit reservation released");
            }
        }
    }

    private static boolean canTransition(ConnectionState from, ConnectionState to) {
        if (from == to || to == ConnectionState.DISCONNECTED) {
            return true;
        }
        switch (from) {
            case DISCONNECTED: return to == ConnectionState.RX;
            case RX: return to == ConnectionState.TX_RESERVED;
            case TX_RESERVED:
                return to == ConnectionState.TX_ACTIVE || to == ConnectionState.RX || to == ConnectionState.RECOVERING;
            case TX_ACTIVE:
                return to == ConnectionState.TX_RESERVED || to == ConnectionState.RECOVERING;
            case RECOVERING: return to == ConnectionState.RX;
            default: return false;
        }
    }
}
