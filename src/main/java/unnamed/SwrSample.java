package unnamed;

/**
 * A meter reading with the time it was taken, kept in the SWR sample window.
 */
public final class SwrSample {
    public final long timestamp;
    public final MeterReadings payload;

    public SwrSample(long timestamp, MeterReadings payload) {
        this.timestamp = timestamp;
        this.payload = payload;
    }
}
