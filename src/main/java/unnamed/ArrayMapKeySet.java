/*
 * Presents the keys of an ArrayMapBase as a live Set. Lookups, removals and clear go straight to
 * the map, so changes show up in both directions, while add and addAll throw
 * UnsupportedOperationException. Equality and hashing follow the Set contract over the keys, so
 * order plays no part.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class ArrayMapKeySet implements Set {
    public final ArrayMapBase map;

    public ArrayMapKeySet(ArrayMapBase arrayMapBase) {
        this.map = arrayMapBase;
    }

    @Override
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        this.map.clear();
    }

    @Override
    public final boolean contains(Object obj) {
        return this.map.containsKey(obj);
    }

    @Override
    public final boolean containsAll(Collection collection) {
        return this.map.containsAllKeys(collection);
    }

    /**
     * Two sets are equal when the other set has the same size and the map holds every one of its
     * elements. A NullPointerException or ClassCastException thrown by that check counts as not
     * equal.
     */
    @Override
    public final boolean equals(Object obj) {
        ArrayMapBase arrayMapBase = this.map;
        if (this == obj) {
            return true;
        }
        if (obj instanceof Set) {
            Set set = (Set) obj;
            try {
                if (arrayMapBase.size == set.size() && arrayMapBase.containsAllKeys(set)) {
                    return true;
                }
            } catch (NullPointerException | ClassCastException ignored) {
            }
        }
        return false;
    }

    /**
     * Sums the key hashes, with null counting as 0, as Set.hashCode requires, so key order does
     * not matter. For example, keys hashing to 3 and 5 give 8.
     */
    @Override
    public final int hashCode() {
        ArrayMapBase arrayMapBase = this.map;
        int i = 0;
        for (int i2 = arrayMapBase.size - 1; i2 >= 0; i2--) {
            Object keyAt = arrayMapBase.keyAt(i2);
            i += keyAt == null ? 0 : keyAt.hashCode();
        }
        return i;
    }

    @Override
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        return new IndexedIterator(this.map, 0);
    }

    /**
     * Returns false without touching the map when the key is absent.
     */
    @Override
    public final boolean remove(Object obj) {
        ArrayMapBase arrayMapBase = this.map;
        int indexOfKey = arrayMapBase.indexOfKey(obj);
        if (indexOfKey >= 0) {
            arrayMapBase.removeAt(indexOfKey);
            return true;
        }
        return false;
    }

    /**
     * Reports a change by comparing the size before and after, so absent or repeated entries in
     * the argument do not count as removals.
     */
    @Override
    public final boolean removeAll(Collection collection) {
        ArrayMapBase arrayMapBase = this.map;
        int i = arrayMapBase.size;
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            arrayMapBase.removeKey(it.next());
        }
        return i != arrayMapBase.size;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        ArrayMapBase arrayMapBase = this.map;
        int i = arrayMapBase.size;
        // Walks from the end, so removeAt does not shift the indexes still to be visited.
        for (int i2 = i - 1; i2 >= 0; i2--) {
            if (!collection.contains(arrayMapBase.keyAt(i2))) {
                arrayMapBase.removeAt(i2);
            }
        }
        return i != arrayMapBase.size;
    }

    @Override
    public final int size() {
        return this.map.size;
    }

    @Override
    public final Object[] toArray() {
        ArrayMapBase arrayMapBase = this.map;
        int i = arrayMapBase.size;
        Object[] array = new Object[i];
        for (int i2 = 0; i2 < i; i2++) {
            array[i2] = arrayMapBase.keyAt(i2);
        }
        return array;
    }

    /**
     * A too-small array is replaced by a new one of the same component type. A larger array gets
     * null just after the last key. For example, 2 keys copied into a length-4 array leave index 2
     * null and index 3 as it was.
     */
    @Override
    public final Object[] toArray(Object[] array) {
        ArrayMapBase arrayMapBase = this.map;
        int i = arrayMapBase.size;
        if (array.length < i) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), i);
        }
        for (int i2 = 0; i2 < i; i2++) {
            array[i2] = arrayMapBase.keyAt(i2);
        }
        if (array.length > i) {
            array[i] = null;
        }
        return array;
    }
}
