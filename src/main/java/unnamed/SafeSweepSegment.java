package unnamed;

public final class SafeSweepSegment {
    public final long end, start;
    public final boolean enabled;

    public SafeSweepSegment(long start, long end, boolean enabled) {
        // Start must be positive and end at least start. contains treats both bounds as inclusive.
        if (start <= 0L || end < start) {
            Log2.fail("Safe sweep segment is invalid.");
            throw null;
        }
        this.start = start;
        this.end = end;
        this.enabled = enabled;
    }

    public final boolean contains(long l) {
        return l >= this.start && l <= this.end;
    }
}
