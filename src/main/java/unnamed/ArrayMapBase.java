/*
 * Slot i's hash and its key-value pair share index i, so lookup, put and remove all start from
 * indexOf's binary search. A negative indexOf result is the bitwise complement of the insertion
 * point that keeps hashes ascending. put and removeAt shift both arrays together to hold that
 * order. Nothing is locked; put and removeAt only detect a size change made during their own work.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Objects;

/**
 * A small map kept in two arrays: the keys' hash codes in ascending order, and the keys and values
 * side by side. Lookups are a binary search over the hashes, so it suits maps of a few dozen
 * entries, where it uses far less memory than a HashMap.
 */
public class ArrayMapBase<K, V> {
    /**
     * These shared zero-length arrays are never written, because put copies them into new arrays
     * before its first store.
     */
    private static final int[] EMPTY_HASHES = new int[0];
    private static final Object[] EMPTY_ARRAY = new Object[0];

    public int[] hashes;
    /** Key at 2*i, value at 2*i+1. */
    public Object[] array;
    public int size;

    public ArrayMapBase(int capacity) {
        if (capacity <= 0) {
            hashes = EMPTY_HASHES;
            array = EMPTY_ARRAY;
        } else {
            hashes = new int[capacity];
            array = new Object[capacity << 1];
        }
        size = 0;
    }

    private int indexOf(Object key, int hash) {
        int n = size;
        // An empty map answers ~0, meaning insert at 0.
        if (n == 0) return ~0;
        int index = Arrays.binarySearch(hashes, 0, n, hash);
        if (index < 0) return index;
        if (Objects.equals(key, array[index << 1])) return index;
        // Equal hashes sit next to each other: search forward, then backward.
        int end;
        for (end = index + 1; end < n && hashes[end] == hash; end++) {
            if (Objects.equals(key, array[end << 1])) return end;
        }
        for (int i = index - 1; i >= 0 && hashes[i] == hash; i--) {
            if (Objects.equals(key, array[i << 1])) return i;
        }
        // Not found: the insertion point is after the run of equal hashes.
        return ~end;
    }

    public int indexOfKey(Object key) {
        // A null key hashes to 0, so it shares a run with keys whose hashCode is 0 and is told
        // apart by Objects.equals.
        return indexOf(key, key == null ? 0 : key.hashCode());
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean containsAllKeys(Collection collection) {
        for (Object key : collection) {
            if (!containsKey(key)) return false;
        }
        return true;
    }

    public V get(Object key) {
        int index = indexOfKey(key);
        // Null comes back both for an absent key and for a key mapped to null; containsKey tells
        // the two apart.
        return index >= 0 ? (V) array[(index << 1) + 1] : null;
    }

    public K keyAt(int index) {
        return (K) array[index << 1];
    }

    public V valueAt(int index) {
        return (V) array[(index << 1) + 1];
    }

    public V setValueAt(int index, V value) {
        int at = (index << 1) + 1;
        V old = (V) array[at];
        array[at] = value;
        return old;
    }

    public boolean isEmpty() {
        return size <= 0;
    }

    public V put(K key, V value) {
        int n = size;
        int hash = key == null ? 0 : key.hashCode();
        int index = indexOf(key, hash);
        if (index >= 0) {
            return setValueAt(index, value);
        }
        index = ~index;
        if (n >= hashes.length) {
            // Growth goes to 4 below four entries, to 8 below eight, then by half again: a full
            // map of 8 grows to 12.
            int grown = n >= 8 ? n + (n >> 1) : n >= 4 ? 8 : 4;
            hashes = Arrays.copyOf(hashes, grown);
            array = Arrays.copyOf(array, grown << 1);
        }
        // A size that changed since it was read means index may be stale, so put throws rather
        // than break the sorted order.
        if (n != size) throw new ConcurrentModificationException();
        if (index < n) {
            // The hashes and pairs from index on move up one slot, opening room at index without
            // breaking the order.
            System.arraycopy(hashes, index, hashes, index + 1, n - index);
            System.arraycopy(array, index << 1, array, (index + 1) << 1, (n - index) << 1);
        }
        hashes[index] = hash;
        array[index << 1] = key;
        array[(index << 1) + 1] = value;
        size = n + 1;
        return null;
    }

    public V removeAt(int index) {
        int n = size;
        V old = (V) array[(index << 1) + 1];
        if (index < n - 1) {
            System.arraycopy(hashes, index + 1, hashes, index, n - 1 - index);
            System.arraycopy(array, (index + 1) << 1, array, index << 1, (n - 1 - index) << 1);
        }
        // The vacated last pair is nulled so the removed key and value are no longer referenced;
        // capacity is not reduced.
        array[(n - 1) << 1] = null;
        array[((n - 1) << 1) + 1] = null;
        if (n != size) throw new ConcurrentModificationException();
        size = n - 1;
        return old;
    }

    public V removeKey(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    public V remove(Object key) {
        return removeKey(key);
    }

    public void clear() {
        if (size > 0) {
            // Swapping in the shared empty arrays releases all entries at once, and the next put
            // regrows from capacity 4.
            hashes = EMPTY_HASHES;
            array = EMPTY_ARRAY;
            size = 0;
        }
    }

    @Override
    public String toString() {
        if (isEmpty()) return "{}";
        StringBuilder text = new StringBuilder(size * 28).append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) text.append(", ");
            Object key = keyAt(i);
            // A map that holds itself prints (this Map) instead of recursing without end.
            text.append(key == this ? "(this Map)" : key).append('=');
            Object value = valueAt(i);
            text.append(value == this ? "(this Map)" : value);
        }
        return text.append('}').toString();
    }
}
