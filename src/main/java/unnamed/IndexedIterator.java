package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks an ArrayMapBase by slot index: kind 0 gives the keys, any other kind the values. remove()
 * takes out the slot last returned, through the map.
 */
public final class IndexedIterator<T> implements Iterator<T> {
    public final ArrayMapBase container;
    public final int kind;
    public int size;
    public int index;
    public boolean canRemove;

    public IndexedIterator(ArrayMapBase host, int kind) {
        this.container = host;
        this.kind = kind;
        this.size = host.size;
    }

    @Override
    public boolean hasNext() {
        return index < size;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object result = kind == 0 ? container.keyAt(index) : container.valueAt(index);
        index++;
        canRemove = true;
        return (T) result;
    }

    @Override
    public void remove() {
        if (!canRemove) {
            throw new IllegalStateException("Call next() before removing an element.");
        }
        // The slot just returned is index - 1. Removing it shifts the later slots down by one,
        // so index and size both step back.
        index--;
        size--;
        canRemove = false;
        container.removeAt(index);
    }
}
