/*
 * Iterates an ArrayMapBase by position and acts as the Map.Entry for the current position, so next
 * returns this same object every time. The entry methods read or write the container at index only
 * while valid is true, which means after next and before remove. Otherwise they log and return
 * null, false or 0.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class MapEntryIterator<T> implements Iterator<T>, Map.Entry<T, T> {
    public final ArrayMapBase container;
    public int index;
    public int last;
    public boolean valid;

    public MapEntryIterator(ArrayMapBase host) {
        container = host;
        var localContainer = this.container;
        var max = localContainer.size;
        // Iteration covers indexes 0 through size - 1, fixed here. With size 3, last is 2 and
        // index starts at -1, so three calls to next visit 0, 1 and 2.
        last = max - 1;
        index = -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (valid) {
            if (obj instanceof Map.Entry) {
                Map.Entry e = (Map.Entry) obj;
                var key = e.getKey();
                var otherKey = container.keyAt(index);
                var keysMatch = BelletoUtils.objectsEqual(key, otherKey);
                if (keysMatch && BelletoUtils.objectsEqual(e.getValue(), container.valueAt(index))) {
                    return true;
                }
            }
        } else {
            Log3.log("This container does not support retaining Map.Entry objects");
        }
        return false;
    }

    @Override
    public T getKey() {
        if (valid) {
            return (T) container.keyAt(index);
        } else {
            Log3.log("This container does not support retaining Map.Entry objects");
            return null;
        }
    }

    @Override
    public T getValue() {
        if (valid) {
            return (T) container.valueAt(index);
        } else {
            Log3.log("This container does not support retaining Map.Entry objects");
            return null;
        }
    }

    @Override
    public boolean hasNext() {
        return index < last;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        if (valid) {
            var key = container.keyAt(index);
            var value = container.valueAt(index);
            var keyHash = key == null ? 0 : key.hashCode();
            var valueHash = value == null ? 0 : value.hashCode();
            // Key hash XOR value hash, with null counted as 0, as Map.Entry defines.
            return keyHash ^ valueHash;
        } else {
            Log3.log("This container does not support retaining Map.Entry objects");
        }
        return hash;
    }

    @Override
    public T next() {
        if (this.hasNext()) {
            this.index += 1;
            valid = true;
            return (T) this;
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        if (!valid) {
            // Removing twice, or before next, throws, while the entry accessors only log.
            throw new IllegalStateException();
        }
        container.removeAt(index);
        // Moving index and last back makes the next call to next read the same position again and
        // keeps the end in step with the smaller container.
        index -= 1;
        last -= 1;
        valid = false;
    }

    @Override
    public T setValue(T object) {
        if (valid) {
            return (T) container.setValueAt(index, object);
        } else {
            Log3.log("This container does not support retaining Map.Entry objects");
            return null;
        }
    }

    @Override
    public String toString() {
        return getKey() + "=" + getValue();
    }
}
