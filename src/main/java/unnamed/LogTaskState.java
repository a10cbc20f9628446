package unnamed;

/**
 * A decode-log retry as scheduled: the decode session's generation, the call and the slot it was
 * for. SessionAdapter.retryDecode goes ahead only while the session still has all three.
 */
public final class LogTaskState {
    public final int generation;
    public final String callsign;
    public final long slot;

    public LogTaskState(int generation, String callsign, long slot) {
        this.generation = generation;
        this.callsign = callsign == null ? "" : callsign;
        this.slot = slot;
    }
}
