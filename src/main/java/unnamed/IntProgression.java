package unnamed;

import java.util.Iterator;

/**
 * Integer progression from first to last with a step. Empty when first > last for a positive
 * step, or first < last for a negative step.
 */
public final class IntProgression implements Iterable, CharSource {

    /** Start (inclusive). */
    public final int first;
    /** Last value (inclusive), adjusted to lie on the step. */
    public final int last;
    /** Increment; never zero or Integer.MIN_VALUE. */
    public final int step;

    /**
     * Empty because first 1 is greater than last 0.
     */
    public static final IntProgression EMPTY = new IntProgression(1, 0, 1);

    public IntProgression(int start, int endInclusive, int step) {
        if (step == 0) {
            RemoteDataLoader.throwIllegalMessage("Step must be non-zero.");
            // Ends the path even if the helper returns; throw null raises NullPointerException.
            throw null;
        }
        // Rejected because negating it at negStep would overflow.
        if (step == Integer.MIN_VALUE) {
            RemoteDataLoader.throwIllegalMessage("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
            throw null;
        }
        this.first = start;
        if (step > 0) {
            // Pulls last down to the largest value not above the end that is reachable from start.
            // Example: 1..9 step 3 gives last 7.
            if (start < endInclusive) {
                // The remainders are adjusted by hand so negative operands still give values in
                // 0..step-1.
                int endMod = endInclusive % step;
                int endRem = endMod < 0 ? endMod + step : endMod;
                int startMod = start % step;
                int dist = (endRem - (startMod < 0 ? startMod + step : startMod)) % step;
                endInclusive -= dist < 0 ? dist + step : dist;
            }
        } else {
            if (step >= 0) {
                RemoteDataLoader.throwIllegalMessage("Step is zero.");
                throw null;
            }
            // Raises last to the smallest value not below the end that is reachable from start.
            // Example: 10 down to 2 step -3 gives last 4.
            if (start > endInclusive) {
                int negStep = -step;
                int startMod = start % negStep;
                int startRem = startMod < 0 ? startMod + negStep : startMod;
                int endMod = endInclusive % negStep;
                int dist = (startRem - (endMod < 0 ? endMod + negStep : endMod)) % negStep;
                endInclusive += dist < 0 ? dist + negStep : dist;
            }
        }
        this.last = endInclusive;
        this.step = step;
    }

    public boolean isEmpty() { return step > 0 ? first > last : first < last; }

    @Override
    public Iterator iterator() {
        return new IntRangeIterator(first, last, step);
    }

    @Override
    public String toString() {
        return first + ".." + last;
    }

    // Hash: empty→-1, else 31*first + last.
    @Override
    public int hashCode() {
        return isEmpty() ? -1 : (31 * first + last);
    }

    // Equals: empty progressions all equal; else compare first, last and step.
    @Override
    public boolean equals(Object other) {
        if (other instanceof IntProgression) {
            if (isEmpty() && ((IntProgression) other).isEmpty()) return true;
            return first == ((IntProgression) other).first && last == ((IntProgression) other).last
                    && step == ((IntProgression) other).step;
        }
        return false;
    }
}
