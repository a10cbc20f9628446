/*
 * Exposes one slot of an ArrayMap as a Map.Entry by reading the map's keys and values arrays at a
 * fixed index. The map's modCount is captured at construction. Every key or value access first
 * compares it and throws ConcurrentModificationException once the map has changed. equals and
 * hashCode follow the Map.Entry contract, so this entry compares equal to other entry
 * implementations with the same key and value.
 */
package unnamed;

import java.util.ConcurrentModificationException;
import java.util.Map;

/**
 * A map entry (key-value pair).
 */
public final class MapEntryView implements Map.Entry<Object, Object>, CharSource {
  // The current index of the entry in the map.
  public final int index;
  // The map that this entry belongs to.
  public final ArrayMap map;
  // The modification count so that we know if the map was modified or not after this
  // entry was obtained.
  public final int expectedModCount;

  public MapEntryView(ArrayMap map, int index) {
    this.map = map;
    this.index = index;
    this.expectedModCount = map.modCount;
  }

  public final void checkForComodification() {
    if (map.modCount != expectedModCount) {
      throw new ConcurrentModificationException("The backing map has been modified after this entry was obtained.");
    }
  }

  @Override
  public final boolean equals(Object object) {
    if (object instanceof Map.Entry) {
      Map.Entry<?, ?> entry = (Map.Entry<?, ?>) object;
      return BelletoUtils.objectsEqual(entry.getKey(), getKey()) && BelletoUtils.objectsEqual(entry.getValue(), getValue());
    }
    return false;
  }

  @Override
  public final Object getKey() {
    checkForComodification();
    return map.keys[index];
  }

  @Override
  public final Object getValue() {
    checkForComodification();
    Object[] backing = map.values;
    return backing[index];
  }

  @Override
  public final int hashCode() {
    Object key = getKey();
    Object value = getValue();
    // Key hash XOR value hash, with null counting as 0. For example, a key hash of 6 and a value
    // hash of 3 give 5.
    return ((key == null) ? 0 : key.hashCode()) ^ ((value == null) ? 0 : value.hashCode());
  }

  @Override
  public final Object setValue(Object value) {
    checkForComodification();
    map.ensureMutable();
    Object[] backing = map.values;
    // The values array may be absent. The first setValue allocates one as long as the keys array.
    if (backing == null) {
      int length = map.keys.length;
      if (length < 0) {
        ArgumentChecks.throwIllegalMessage("capacity must be non-negative.");
        return null;
      }
      backing = new Object[length];
      map.values = backing;
    }
    Object oldValue = backing[index];
    backing[index] = value;
    return oldValue;
  }

  @Override
  public final String toString() {
    return getKey() + "=" + getValue();
  }
}
