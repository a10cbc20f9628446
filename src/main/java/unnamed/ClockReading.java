package unnamed;

import java.util.Objects;

/**
 * The leading clock source at one moment and how far its time is from the wall clock, in
 * milliseconds. Two readings are equal when both the source and the offset are the same.
 */
public final class ClockReading {
    public final ClockSource source;
    public final long offset;

    public ClockReading(ClockSource source, long offset) {
        this.source = source;
        this.offset = offset;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClockReading)) {
            return false;
        }
        ClockReading that = (ClockReading) other;
        return source == that.source && offset == that.offset;
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, offset);
    }

    @Override
    public String toString() {
        return "ClockReading(source=" + source + ", offset=" + offset + ")";
    }
}
