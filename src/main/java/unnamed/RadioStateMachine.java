package unnamed;

/**
 * The radio's connection state and the reason it was entered, changed only on its state thread.
 * Staying put and dropping to DISCONNECTED are always allowed; otherwise the radio moves
 * DISCONNECTED -> RX -> TX_RESERVED -> TX_ACTIVE, back through TX_RESERVED or via RECOVERING to RX.
 */
public final class RadioStateMachine {
    public final RadioStateThread thread;
    public volatile ConnectionState state = ConnectionState.DISCONNECTED;
    public volatile String reason = "startup";

    public RadioStateMachine(RadioStateThread thread) {
        this.thread = thread;
    }

    /** Moves to next (null is DISCONNECTED); an illegal move throws and changes nothing. */
    public synchronized void transition(ConnectionState next, String nextReason) {
        final ConnectionState target = next != null ? next : ConnectionState.DISCONNECTED;
        if (!canTransition(state, target)) {
            throw new IllegalStateException("Illegal radio state transition " + state + " -> " + target);
        }
        state = target;
        reason = nextReason != null ? nextReason : "";
    }

    private static boolean canTransition(ConnectionState from, ConnectionState to) {
        if (from == to || to == ConnectionState.DISCONNECTED) return true;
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

    public String summary() {
        return state.name() + " (" + reason + ")";
    }
}
