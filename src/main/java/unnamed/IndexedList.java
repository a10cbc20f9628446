package unnamed;

import java.util.AbstractList;
import java.util.List;

/** List base whose element removal and size are supplied by subclasses. */
public abstract class IndexedList extends AbstractList implements List, MutableListMarker {
    public IndexedList() {}

    /**
     * remove and size are final. Subclasses supply removeAt and count instead.
     */
    @Override
    public final Object remove(int index) {
        return removeAt(index);
    }

    @Override
    public final int size() {
        return count();
    }

    public abstract int count();

    public abstract Object removeAt(int index);

    public IndexedList(int unused) {}
}
