package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A lookup cache that keeps at most capacity entries: in access order, so the entry used least
 * recently is dropped when a new one would exceed the bound.
 */
public class BoundedCache extends LinkedHashMap<Object, Object> {
    public final int capacity;

    public BoundedCache(int capacity) {
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
        return size() > capacity;
    }
}
