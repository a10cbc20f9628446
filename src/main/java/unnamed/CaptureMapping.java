package unnamed;

/**
 * How capture timestamps map to UTC: UTC nanoseconds minus the elapsed-realtime nanoseconds of the
 * same instant. The version changes whenever the mapping is replaced, so a buffered window can
 * tell that it was cut under an older mapping.
 */
public final class CaptureMapping {
    public final long version;
    public final long offsetNanos;

    public CaptureMapping(long version, long offsetNanos) {
        this.version = version;
        this.offsetNanos = offsetNanos;
    }
}
