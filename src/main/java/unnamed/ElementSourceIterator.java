/*
 * Steps through an ElementSource by index, asking its size before each step, so a source that
 * grows or shrinks while being walked is followed rather than copied up front; remove is refused.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Read-only iterator over an element source; the size is read on every step. */
public final class ElementSourceIterator implements Iterator, CharSource {
    public final ElementSource source;
    public int index;

    public ElementSourceIterator(ElementSource source) {
        this.source = source;
    }

    @Override
    public final boolean hasNext() {
        return index < source.size();
    }

    @Override
    public final Object next() {
        // Past the end, next throws instead of handing elementAt an out-of-range index.
        if (index >= source.size()) throw new NoSuchElementException();
        return source.elementAt(index++);
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
