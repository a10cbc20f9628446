/*
 * Presents the keys of an ArrayMap as a set: size, membership, add, remove and iteration all go to
 * the backing map. The bulk mutators call ensureMutable on that map before using the inherited
 * Connection logic. EMPTY_SET is built over ArrayMap.EMPTY.
 */
package unnamed;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/** Set backed by the keys of an {@link ArrayMap}; {@link #EMPTY_SET} wraps the shared empty map. */
public final class EmptyableSet extends Connection implements Serializable {
  public final ArrayMap backingMap;
  public static final EmptyableSet EMPTY_SET = new EmptyableSet(ArrayMap.EMPTY);

  public EmptyableSet() {
    super(0);
    this.backingMap = new ArrayMap();
  }

  public EmptyableSet(ArrayMap backingMap) {
    super(0);
    // The given map is stored directly, so changes made through this set or through the map are
    // seen by both.
    this.backingMap = backingMap;
  }

  @Override public int getSize() {
    return backingMap.count;
  }

  @Override public boolean add(Object element) {
    // A negative result from insert is reported as false.
    return backingMap.insert(element) >= 0;
  }

  @Override public boolean addAll(Collection c) {
    backingMap.ensureMutable();
    return super.addAll(c);
  }

  @Override public void clear() {
    backingMap.clear();
  }

  @Override public boolean contains(Object o) {
    return backingMap.containsKey(o);
  }

  @Override public boolean isEmpty() {
    return backingMap.isEmpty();
  }

  @Override public Iterator iterator() {
    return new ArrayMapIterator(backingMap, 1);
  }

  @Override public boolean remove(Object o) {
    backingMap.ensureMutable();
    int index = backingMap.indexOfKey(o);
    if (index < 0) {
      return false;
    } else {
      backingMap.removeAt(index);
      return true;
    }
  }

  @Override public boolean removeAll(Collection c) {
    backingMap.ensureMutable();
    return super.removeAll(c);
  }

  @Override public boolean retainAll(Collection c) {
    backingMap.ensureMutable();
    return super.retainAll(c);
  }
}
