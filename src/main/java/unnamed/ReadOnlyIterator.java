/*
 * Iterates without removal over either an IndexedList (kind 0) or an Object array (any other
 * kind), keeping its position in index. remove always throws for both kinds.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ReadOnlyIterator implements Iterator, CharSource {
    public final int kind;
    public final Object source;
    public int index;

    public ReadOnlyIterator(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }


    @Override
    public final boolean hasNext() {
        switch (kind) {
            case 0: {
                IndexedList list = (IndexedList) source;
                // Compares with count() at call time, so the bound follows the list's current
                // size.
                return index < list.count();
            }
            default: {
                final Object[] array = (Object[]) source;
                return index < array.length;
            }
        }
    }

    @Override
    public final Object next() {
        switch (kind) {
            case 0: {
                final IndexedList list = (IndexedList) source;
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return list.get(index++);
            }
            default: {
                try {
                    Object[] array = (Object[]) source;
                    // index is incremented even when the access fails. The catch steps it back, so
                    // a failed next leaves index unchanged; e.g. on a 2-element array it stays at
                    // 2.
                    return array[index++];
                } catch (ArrayIndexOutOfBoundsException e) {
                    index--;
                    // Turns the array error into the NoSuchElementException that the Iterator
                    // contract expects.
                    throw new NoSuchElementException(e.getMessage());
                }
            }
        }
    }

    @Override
    public final void remove() {
        switch (kind) {
            case 0: {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
            default: {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        }
    }
}
