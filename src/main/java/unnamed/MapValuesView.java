/*
 * Values view of an ArrayMap, with no copy. Reads such as contains, isEmpty and size go straight
 * to the map. Removals first call ensureMutable and then act on the map, so they change the map
 * itself. add and addAll always throw UnsupportedOperationException.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/** Live view of a map's values; supports removal but not addition. */
public final class MapValuesView extends AbstractCollection<Object> implements Collection<Object>, CharSource {
    public final ArrayMap map;

    public MapValuesView(ArrayMap m) {
        this.map = m;
    }

    @Override
    public final boolean contains(Object value) {
        return map.containsValue(value);
    }

    @Override
    public final Iterator<Object> iterator() {
        // Every iteration uses an ArrayMapIterator over this same map, built with selector 2.
        return new ArrayMapIterator(map, 2);
    }

    @Override
    public final boolean add(Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection<? extends Object> collection) {
        // getClass() makes a null argument throw NullPointerException instead of
        // UnsupportedOperationException.
        collection.getClass();
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        this.map.clear();
    }

    @Override
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public final boolean remove(Object element) {
        ArrayMap m = this.map;
        // ensureMutable runs even if no element ends up removed.
        m.ensureMutable();
        int index = m.indexOfValue(element);
        if (index < 0) {
            return false;
        }
        // Only the entry at the found index is removed; other keys mapped to an equal value stay
        // in the map.
        m.removeAt(index);
        return true;
    }

    @Override
    public final boolean retainAll(Collection<?> collection) {
        collection.getClass();
        this.map.ensureMutable();
        // AbstractCollection.retainAll walks iterator() and removes through that iterator.
        return super.retainAll(collection);
    }

    @Override
    public final int size() {
        // The entry count is read directly from the map's count field.
        return this.map.count;
    }

    @Override
    public final boolean removeAll(Collection<?> collection) {
        collection.getClass();
        this.map.ensureMutable();
        return super.removeAll(collection);
    }
}
