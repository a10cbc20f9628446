package unnamed;

/**
 * A value with the stamp it was produced at; of two, the later stamp wins.
 */
public final class StampedValue {
    public final long stamp;
    public final Object value;

    public StampedValue(long stamp, Object value) {
        this.stamp = stamp;
        this.value = value;
    }
}
