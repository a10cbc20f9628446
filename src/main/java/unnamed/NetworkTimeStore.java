package unnamed;

/**
 * Keeps the latest network (NTP) time sample: the UTC it gave and the elapsed-realtime moment it
 * was taken, tagged with the boot it belongs to. While another source leads, this sample is the
 * fallback the clock can carry forward. Until a sample arrives the fallback is the -1 placeholder.
 */
public final class NetworkTimeStore {
    private TimeObservation fallback = new TimeObservation(-1L, -1L, -1);

    /** Replaces the fallback with a sample taken during boot clockId. */
    public synchronized void record(int clockId, long wallMillis, long elapsedNanos) {
        fallback = new TimeObservation(wallMillis, elapsedNanos, clockId);
    }

    public synchronized TimeObservation getFallback() {
        return fallback;
    }
}
