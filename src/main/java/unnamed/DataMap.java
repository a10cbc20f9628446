/*
 * A string-keyed map of values compared by content. Each constructor copies its source into a new
 * HashMap, so later changes to the source do not show here. Both equals and hashCode compare
 * Object[] values element by element rather than by identity, which keeps them consistent with
 * each other.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class DataMap {
    public static final DataMap EMPTY;
    public final HashMap values;

    static {
        // EMPTY goes through toByteArray before it is published.
        DataMap empty = new DataMap(new LinkedHashMap());
        DataConverter.toByteArray(empty);
        EMPTY = empty;
    }

    public DataMap(DataMap other) {
        this.values = new HashMap(other.values);
    }

    public DataMap(LinkedHashMap values) {
        this.values = new HashMap(values);
    }

    public final boolean hasString(String key) {
        Object value = values.get(key);
        // True only for a non-null String value; a missing key or a null value gives false.
        return value != null && String.class.isAssignableFrom(value.getClass());
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !DataMap.class.equals(o.getClass())) {
            return false;
        }
        DataMap other = (DataMap) o;
        HashMap otherValues = other.values;
        HashMap values = this.values;

        Set keys = values.keySet();
        // The key sets are compared first, so the loop only needs to walk this map's keys.
        if (!BelletoUtils.objectsEqual(keys, otherValues.keySet())) {
            return false;
        }

        for (String key : (Set<String>) keys) {
            Object value1 = values.get(key);
            Object value2 = otherValues.get(key);

            boolean equal;
            // Two nulls count as equal and null against non-null as unequal; two arrays with the
            // same elements count as equal through the deep comparison.
            if (value1 != null && value2 != null) {
                if ((value1 instanceof Object[]) && (value2 instanceof Object[])) {
                    equal = ArrayUtils.arraysDeepEquals((Object[]) value1, (Object[]) value2);
                } else {
                    equal = value1.equals(value2);
                }
            } else {
                equal = value1 == value2;
            }

            if (!equal) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int sum = 0;
        for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) values.entrySet()) {
            Object value = entry.getValue();
            // Follows Map.Entry's hash (key hash XOR value hash) but hashes arrays deeply, so maps
            // that are equal give the same sum; addition makes the result independent of iteration
            // order.
            if (value instanceof Object[]) {
                sum += Objects.hashCode(entry.getKey()) ^ Arrays.deepHashCode((Object[]) value);
            } else {
                sum += entry.hashCode();
            }
        }
        return sum * 31;
    }

    @Override
    public final String toString() {
        // Produces "Data {" followed by the joined entries and "}".
        return CodeUtils.appendAll(new StringBuilder("Data {"),
                CollectionsUtil.joinToString(values.entrySet(), null, null, null, new ReadOperatorQueries(8), 31), "}");
    }
}
