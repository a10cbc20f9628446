/*
 * Static map helpers: a lookup that tells a key mapped to null from an absent key, a hash-map
 * capacity estimate, and list-of-pairs conversion that uses that estimate to presize its map.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class MapUtilsKt extends Clock {
    public static Object getOrThrow(final Map map, final Object key) {
        final Object value = map.get(key);
        // Only a miss on both checks throws, so a key mapped to null returns null; containsKey is
        // asked only after get yields null.
        if (value == null && !map.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
        }
        return value;
    }

    public static int mapCapacity(final int expectedSize) {
        // Negative sizes come back unchanged rather than failing here.
        if (expectedSize < 0) return expectedSize;

        // Small numbers
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        // Below 2^30 the size over 0.75 fits in an int: 10 gives 10 / 0.75 + 1 = 14.33, truncated
        // to 14.
        if (expectedSize < 0x40000000) {
            // Leave room for the 0.75 load factor.
            return (int) (expectedSize / 0.75F + 1.0F);
        }
        // any large value
        return Integer.MAX_VALUE;
    }

    public static Map toMap(final ArrayList list) {
        final int size = list.size();

        // No pairs return the shared empty map and one pair a singleton map that rejects changes;
        // only two or more build a new LinkedHashMap in list order.
        if (size != 0) {
            int i = 0;
            if (size != 1) {
                final Map destination = new LinkedHashMap<>(mapCapacity(list.size()));
                final int count = list.size();
                while (i < count) {
                    final ObjectPair pair = (ObjectPair) list.get(i);
                    i++;
                    // A repeated key overwrites its value, so the last pair wins while the key
                    // keeps its first position.
                    destination.put(pair.first, pair.second);
                }
                return destination;
            }
            final ObjectPair pair = (ObjectPair) list.get(0);
            final Map mapOf = Collections.singletonMap(pair.first, pair.second);
            return mapOf;
        }
        return Defaults3.emptyMap;
    }

}
