package unnamed;

/**
 * A station whose QSO was set aside for the operator's review, as the status panel lists it: its
 * call and why it was suspended.
 */
public final class SuspendedItem {
    public final String callsign;
    public final String reason;

    public SuspendedItem(String callsign, String reason) {
        this.callsign = callsign == null ? "" : callsign;
        this.reason = reason == null ? "" : reason;
    }
}
