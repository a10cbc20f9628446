package unnamed;

/**
 * The radio's connection phase, as the radio session's command queue holds it, and whether its
 * transmitter is keyed. The transmit layout moves the session's own phase, so a reservation made
 * by the session and the keying seen here are one state. Phases move DISCONNECTED -> RX ->
 * TX_RESERVED -> TX_ACTIVE, back through RECOVERING (or straight from a reservation) to RX;
 * dropping to DISCONNECTED and staying put are always allowed. An illegal move throws and leaves
 * phase and reason unchanged.
 */
public final class RadioState {
    private final RadioCommandQueue session;
    private volatile boolean keyed;
    private volatile long generation;

    public RadioState(RadioCommandQueue session) {
        this.session = session;
    }

    public synchronized ConnectionState phase() {
        return session.state;
    }

    public synchronized String summary() {
        return session.state.name() + " (" + session.stateReason + ")";
    }

    /** A null target means DISCONNECTED; a null reason is kept as empty. */
    public synchronized void transition(ConnectionState next, String nextReason) {
        ConnectionState target = next != null ? next : ConnectionState.DISCONNECTED;
        ConnectionState phase = session.state;
        session.setState(target, nextReason);
        // Each keying (a move into TX_ACTIVE) gets a fresh nanotime stamp, so a request made for an
        // older transmission can tell that it is stale.
        if (target == ConnectionState.TX_ACTIVE && phase != ConnectionState.TX_ACTIVE) {
            generation = System.nanoTime();
        }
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
            if (session.state == ConnectionState.TX_RESERVED) {
                keyed = false;
                transition(ConnectionState.RX, "transmit reservation released");
            }
        }
    }
}
