/*
 * Wraps an Iterator as a Sequence; iterator returns that same object on every call, so the
 * sequence can be walked only once.
 */
package unnamed;

import java.util.Iterator;

public final class IteratorAdapter<T> implements Sequence {
    public final Iterator<T> source;

    public IteratorAdapter(Iterator<T> iterator) {
        this.source = iterator;
    }

    @Override
    public Iterator<T> iterator() {
        return source;
    }
}
