package unnamed;

/**
 * What the settings task chose when the operator picked another TX window, taken under the TX
 * scheduling lock: whether the new window was loaded and verified, the QSO sequence and the
 * window (key) it was chosen for, and whether a transmission was active at that moment, in
 * which case the new window starts at once.
 */
public final class TxWindowSelection {
    public final boolean verified;
    public final long stamp;
    public final OperatorId key;
    public final boolean active;

    public TxWindowSelection(boolean verified, long stamp, OperatorId key, boolean active) {
        this.verified = verified;
        this.stamp = stamp;
        this.key = key;
        this.active = active;
    }

    @Override
    public String toString() {
        return "TxWindowSelection(verified=" + verified + ", stamp=" + stamp + ", key=" + key + ", active=" + active + ")";
    }
}
