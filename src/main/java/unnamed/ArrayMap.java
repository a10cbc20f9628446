package unnamed;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An insertion-ordered map that is filled once and then frozen by build(). Entries sit in slots in
 * the order they were added; a removed slot keeps its place with a negative hash until the arrays
 * are compacted. size is the number of slots in use, count and length the number of live entries.
 */
public final class ArrayMap<K, V> extends AbstractMap<K, V> implements Serializable {
    /** The shared frozen empty map. */
    public static final ArrayMap EMPTY;

    static {
        ArrayMap empty = new ArrayMap(0);
        empty.readOnly = true;
        EMPTY = empty;
    }

    public Object[] keys;
    public Object[] values;
    /** Per slot: the key's hash (never negative) while the slot is live, -1 once removed. */
    public int[] hashes;
    public int size;
    public int count;
    public int length;
    public int modCount;
    private boolean readOnly;
    private final HashMap<Object, Integer> slots = new HashMap<>();

    public ArrayMap() {
        this(8);
    }

    public ArrayMap(int capacity) {
        keys = new Object[capacity];
        values = new Object[capacity];
        hashes = new int[capacity];
    }

    /** Freezes the map and returns it; later changes throw. */
    public ArrayMap<K, V> build() {
        ensureMutable();
        readOnly = true;
        return this;
    }

    public void ensureMutable() {
        if (readOnly) throw new UnsupportedOperationException("This map is read-only");
    }

    public void prepareModify() {
        ensureMutable();
    }

    private void setCount(int live) {
        count = live;
        length = live;
    }

    public int indexOfKey(Object key) {
        Integer slot = slots.get(key);
        return slot == null ? -1 : slot;
    }

    @Override
    public boolean containsKey(Object key) {
        return slots.containsKey(key);
    }

    /** The first live slot holding value, or -1. */
    public int indexOfValue(Object value) {
        for (int slot = 0; slot < size; slot++) {
            if (hashes[slot] >= 0 && java.util.Objects.equals(values[slot], value)) {
                return slot;
            }
        }
        return -1;
    }

    /** Whether every element of entries is a Map.Entry whose key maps to the same value here. */
    public boolean containsAllEntries(java.util.Collection<?> entries) {
        for (Object element : entries) {
            if (!(element instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) element;
            int slot = indexOfKey(entry.getKey());
            if (slot < 0 || !java.util.Objects.equals(values[slot], entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEmpty() {
        return count == 0;
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public V get(Object key) {
        int slot = indexOfKey(key);
        return slot < 0 ? null : (V) values[slot];
    }

    /**
     * Adds the key with no value. Returns its new slot, or -(slot + 1) when the key was already
     * there.
     */
    public int insert(Object key) {
        ensureMutable();
        int existing = indexOfKey(key);
        if (existing >= 0) return -existing - 1;
        if (size == keys.length) makeRoom();
        int slot = size++;
        keys[slot] = key;
        values[slot] = null;
        hashes[slot] = (key == null ? 0 : key.hashCode()) & Integer.MAX_VALUE;
        slots.put(key, slot);
        setCount(count + 1);
        modCount++;
        return slot;
    }

    @Override
    public V put(K key, V value) {
        int slot = insert(key);
        if (slot < 0) {
            slot = -slot - 1;
            V old = (V) values[slot];
            values[slot] = value;
            return old;
        }
        values[slot] = value;
        return null;
    }

    public V removeAt(int slot) {
        ensureMutable();
        V old = (V) values[slot];
        slots.remove(keys[slot]);
        keys[slot] = null;
        values[slot] = null;
        hashes[slot] = -1;
        setCount(count - 1);
        modCount++;
        return old;
    }

    @Override
    public V remove(Object key) {
        ensureMutable();
        int slot = indexOfKey(key);
        return slot < 0 ? null : removeAt(slot);
    }

    @Override
    public void clear() {
        ensureMutable();
        Arrays.fill(keys, 0, size, null);
        Arrays.fill(values, 0, size, null);
        slots.clear();
        size = 0;
        setCount(0);
        modCount++;
    }

    /** Drops removed slots when at least half are dead, otherwise grows the arrays. */
    private void makeRoom() {
        if (count * 2 <= size && size > 0) {
            int to = 0;
            for (int from = 0; from < size; from++) {
                if (hashes[from] < 0) continue;
                keys[to] = keys[from];
                values[to] = values[from];
                hashes[to] = hashes[from];
                slots.put(keys[to], to);
                to++;
            }
            Arrays.fill(keys, to, size, null);
            Arrays.fill(values, to, size, null);
            size = to;
            return;
        }
        int grown = Math.max(8, keys.length + (keys.length >> 1));
        keys = Arrays.copyOf(keys, grown);
        values = Arrays.copyOf(values, grown);
        hashes = Arrays.copyOf(hashes, grown);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new ArrayMapIterator(ArrayMap.this, 0);
            }

            @Override
            public int size() {
                return count;
            }
        };
    }
}
