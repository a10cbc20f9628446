package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap that keeps at most as many entries as its initial capacity: with access order
 * on, the entry used longest ago goes first when a put goes past the limit.
 */
public final class LruCache extends LinkedHashMap {
    public final int maxEntries;

    public LruCache(int maxEntries, float loadFactor, boolean accessOrder) {
        super(maxEntries, loadFactor, accessOrder);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > maxEntries;
    }
}
