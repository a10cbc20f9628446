/*
 * Presents an ArrayMap as a java.util collection in which every operation acts directly on the
 * map, so a change made through the view shows in the map at once. The two kinds differ in
 * contains, containsAll, remove and iteration: the entry kind matches both key and value, while
 * the key kind matches the key alone. Single removals call map.ensureMutable before looking up the
 * index, and bulk removals call it before deferring to the superclass.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Live view over a ArrayMap. Kind 0 acts as the entry set and any other kind as the key set.
 * Both report map.length as their size, and elements can be removed but never added.
 */
public final class MapView2 extends Connection {

    /**
     * 0 selects entry behaviour; every other value selects key behaviour.
     */
    public final int kind;
    public final ArrayMap map;

    public MapView2(ArrayMap map, int kind) {
        super(0);
        this.kind = kind;
        this.map = map;
    }

    @Override
    public final int getSize() {
        switch (kind) {
            case 0:
                return map.length;
            default:
                return map.length;
        }
    }

    @Override
    public final boolean add(Object o) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final boolean addAll(Collection collection) {
        switch (kind) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final void clear() {
        switch (kind) {
            case 0:
                // Both kinds empty the whole map, keys and values alike.
                map.clear();
                break;
            default:
                map.clear();
                break;
        }
    }

    @Override
    public final boolean contains(Object o) {
        switch (kind) {
            case 0: {
                boolean found = false;
                // An entry counts as present only if its key is in the map and Checks.equal holds
                // for the stored value; with a mapped to 1, entry (a, 1) is found, while (a, 2)
                // and any object that is not a Map.Entry are not.
                if (o instanceof Map.Entry) {
                    Map.Entry entry = (Map.Entry) o;
                    int index = map.indexOfKey(entry.getKey());
                    if (index >= 0) {
                        Object[] values = map.values;
                        found = Checks.equal(values[index], entry.getValue());
                    }
                }
                return found;
            }
            default:
                return map.containsKey(o);
        }
    }

    @Override
    public boolean containsAll(Collection collection) {
        switch (kind) {
            case 0:
                // The entry kind hands the whole collection to the map's own entry check; the key
                // kind uses the inherited element-by-element check.
                return map.containsAllEntries(collection);
            default:
                return super.containsAll(collection);
        }
    }

    @Override
    public final boolean isEmpty() {
        switch (kind) {
            case 0:
                return map.isEmpty();
            default:
                return map.isEmpty();
        }
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0:
                // Iterator mode 0 walks entries and mode 1 walks keys, both over the same map.
                return new ArrayMapIterator(map, 0);
            default:
                return new ArrayMapIterator(map, 1);
        }
    }

    @Override
    public final boolean remove(Object o) {
        switch (kind) {
            case 0:
                if (o instanceof Map.Entry) {
                    Map.Entry entry = (Map.Entry) o;
                    // ensureMutable runs before the lookup even when the key is absent or the
                    // value differs; in those cases nothing is removed and the method returns
                    // false.
                    map.ensureMutable();
                    int index = map.indexOfKey(entry.getKey());
                    if (index >= 0) {
                        Object[] values = map.values;
                        if (Checks.equal(values[index], entry.getValue())) {
                            map.removeAt(index);
                            return true;
                        }
                    }
                }
                return false;
            default: {
                // Removing a key takes out its value with it; an absent key returns false without
                // changing the map.
                map.ensureMutable();
                int index = map.indexOfKey(o);
                if (index < 0) {
                    return false;
                }
                map.removeAt(index);
                return true;
            }
        }
    }

    @Override
    public final boolean removeAll(Collection collection) {
        switch (kind) {
            case 0:
                map.ensureMutable();
                // Once ensureMutable has run, the inherited bulk operation does the work, and both
                // kinds take this same path.
                return super.removeAll(collection);
            default:
                map.ensureMutable();
                return super.removeAll(collection);
        }
    }

    @Override
    public final boolean retainAll(Collection collection) {
        switch (kind) {
            case 0:
                map.ensureMutable();
                return super.retainAll(collection);
            default:
                map.ensureMutable();
                return super.retainAll(collection);
        }
    }
}
