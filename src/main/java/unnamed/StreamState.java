package unnamed;

/**
 * What the live spot stream last told its observers: whether a connection is up, since when, and
 * a short detail line for the status view. The registry keeps the latest one, and the stream takes
 * it back as its current state when it starts streaming again.
 */
public final class StreamState {
    public final boolean connected;
    public final long sinceMillis;
    public final String detail;

    public StreamState(boolean connected, long sinceMillis, String detail) {
        this.connected = connected;
        this.sinceMillis = sinceMillis;
        this.detail = detail == null ? "" : detail;
    }
}
