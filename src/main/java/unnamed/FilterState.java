package unnamed;

/**
 * Stamp of the decode filter at one moment: a value read earlier is still current when both are
 * valid and carry the same stamp.
 */
public final class FilterState {
    public final boolean valid;
    public final long stamp;

    public FilterState(boolean valid, long stamp) {
        this.valid = valid;
        this.stamp = stamp;
    }

    public final boolean sameAs(FilterState other) {
        return other != null && valid && other.valid && stamp == other.stamp;
    }
}
