package unnamed;

/**
 * The deferred-start gate of automatic calling with the stamped readings that the expected-TX-action
 * check takes twice (ActivityValueSupplier kind 0): the mode reading (with the safety hold), the
 * radio link reading and the filter reading. Each change moves its stamp on, so a check whose two
 * readings differ knows something changed in between. A reading is invalid until its first report.
 */
public final class GateHost {
    public volatile Gate gate;
    // When the current automatic CQ poll started; an AUTO_CQ plan starts there.
    public volatile long startedMillis;
    private long modeStamp;
    private boolean safetyHold;
    private boolean linkValid;
    private long linkStamp;
    private boolean filterValid;
    private long filterStamp;

    public synchronized ModeSnapshot modeSnapshot() {
        return new ModeSnapshot(modeStamp, safetyHold);
    }

    public synchronized FilterState linkState() {
        return new FilterState(linkValid, linkStamp);
    }

    public synchronized FilterState filterState() {
        return new FilterState(filterValid, filterStamp);
    }

    /** The operating mode changed, or the safety hold was raised or cleared. */
    public synchronized void modeChanged(boolean hold) {
        safetyHold = hold;
        modeStamp++;
    }

    public synchronized void linkChanged(boolean valid) {
        linkValid = valid;
        linkStamp++;
    }

    public synchronized void filterChanged(boolean valid) {
        filterValid = valid;
        filterStamp++;
    }

    /** A new automatic CQ poll starts now. */
    public void pollStarted(long nowMillis) {
        startedMillis = nowMillis;
    }
}
