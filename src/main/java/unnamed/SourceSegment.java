package unnamed;

/**
 * A half-open range [start, end) of source positions, marked when it collides with another.
 */
public final class SourceSegment {
    public final int start;
    public final int end;
    public final boolean collision;

    public SourceSegment(int start, int end, boolean collision) {
        this.start = start;
        this.end = end;
        this.collision = collision;
    }

    public int span() {
        return end - start;
    }
}
