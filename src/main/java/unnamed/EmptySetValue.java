/*
 * A singleton empty set whose iterator yields nothing; AbstractSet derives contains, equals and
 * hashCode from size and iterator, so it equals any other empty set.
 */
package unnamed;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/** The shared empty, read-only set that setOf returns for no elements. */
public final class EmptySetValue extends AbstractSet<Object> implements Serializable {
    public static final EmptySetValue INSTANCE = new EmptySetValue();

    private EmptySetValue() {
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Iterator<Object> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public String toString() {
        return "[]";
    }

    /**
     * A deserialized copy resolves back to INSTANCE.
     */
    private Object readResolve() {
        return INSTANCE;
    }
}
