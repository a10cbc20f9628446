package unnamed;

/**
 * Whether the station can transmit now, as the status panel shows it: a state (READY, LIMITED
 * while it can key but something is degraded, BLOCKED while it cannot), the reason that goes with
 * a state other than READY, and the TX permit window of the next slot (null while none is open).
 */
public final class TxCapability {
    public static final int READY = 1;
    public static final int LIMITED = 2;
    public static final int BLOCKED = 3;

    public final int state;
    public final String reason;
    public final SlotWindow window;

    public TxCapability(int state, String reason, SlotWindow window) {
        this.state = state;
        this.reason = reason == null ? "" : reason.trim();
        this.window = window;
    }

    public boolean canTransmit() {
        return state != BLOCKED;
    }

    /** "TX ready", or "TX limited" / "TX blocked" with the reason after a colon when there is one. */
    public String summary() {
        String label = state == READY ? "TX ready" : state == LIMITED ? "TX limited" : "TX blocked";
        return reason.isEmpty() ? label : label + ": " + reason;
    }
}
