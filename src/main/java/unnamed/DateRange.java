/*
 * Holds two days as final fields and compares ranges by value, so equal ranges match as map keys
 * or set members.
 */
package unnamed;

import java.time.LocalDate;
import java.util.Objects;

/**
 * An inclusive range of calendar days, as LoTW history is requested in.
 */
public final class DateRange {
    public final LocalDate start;
    public final LocalDate end;

    public DateRange(LocalDate start, LocalDate end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DateRange)) {
            return false;
        }
        DateRange other = (DateRange) o;
        return Objects.equals(start, other.start) && Objects.equals(end, other.end);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for null, so null..null hashes to 0 and equals still matches
        // it.
        return Objects.hashCode(start) * 31 + Objects.hashCode(end);
    }

    @Override
    public String toString() {
        return start + ".." + end;
    }
}
