package unnamed;

/**
 * A station selection deferred while Auto CQ holds the transmitter. since is when the same call
 * was first selected, or -1 for a new selection.
 */
public final class QsoSelection {
    public final String call;
    public final CallDirection direction;
    public final boolean resumed;
    public final TimeSlotMode timeSlotMode;
    public final long since;

    public QsoSelection(String call, CallDirection direction, boolean resumed,
            TimeSlotMode timeSlotMode, long since) {
        this.call = call == null ? "" : call.trim();
        this.direction = direction;
        this.resumed = resumed;
        this.timeSlotMode = timeSlotMode;
        this.since = since;
    }

    public boolean isReselection() {
        return since >= 0L;
    }
}
