/*
 * Walks an arithmetic int range from start to end by step, boxing each value, and includes end
 * itself. The range counts as finished once the value equal to end has been returned. A range that
 * runs the wrong way for its step yields no values.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator, BaseMarker {

    public final int step;

    public final int end;

    public boolean hasMore;
    public int current;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        boolean hasElements = true;
        // A positive step with start past end, or a non-positive step with start below end, gives
        // no elements.
        if (step <= 0 ? start < end : start > end) {
            hasElements = false;
        }

        this.hasMore = hasElements;
        if (!hasElements) {
            // Parking current on end sends a later next() into the end branch, where it throws
            // because hasMore is false.
            start = end;
        }

        this.current = start;
    }

    @Override
    public final boolean hasNext() {
        return this.hasMore;
    }

    @Override
    public final Object next() {
        int returnInt = this.current;
        // End is inclusive: with start 1, end 7 and step 3 the values are 1, 4 and 7, and
        // returning 7 clears hasMore.
        if (returnInt == this.end) {
            if (!this.hasMore) {
                throw new NoSuchElementException();
            }
            this.hasMore = false;
        } else {
            this.current = this.step + returnInt;
        }
        return returnInt;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
