/*
 * A singleton empty list: size is always 0, every get throws, and AbstractList rejects changes, so
 * the one shared instance can be handed out everywhere.
 */
package unnamed;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.RandomAccess;

/** The shared empty, read-only list that listOf returns for no elements. */
public final class EmptyListValue extends AbstractList<Object> implements RandomAccess, Serializable {
    public static final EmptyListValue INSTANCE = new EmptyListValue();

    private EmptyListValue() {
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public String toString() {
        return "[]";
    }

    /**
     * Deserialization calls this after reading, so a read copy is swapped for INSTANCE and
     * identity stays single.
     */
    private Object readResolve() {
        return INSTANCE;
    }
}
