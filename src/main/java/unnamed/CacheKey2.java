/*
 * Value key over a SearchCriteria, a FlagTuple, a timestamp and a flag; equals and hashCode both
 * use all four fields, and toString labels them a to d.
 */
package unnamed;

import java.util.Locale;

public final class CacheKey2 extends RadioUtil {
    public final SearchCriteria left;
    public final FlagTuple right;
    public final long timestamp;
    public final boolean enabled;

    public CacheKey2(SearchCriteria left, FlagTuple right, long timestamp, boolean enabled) {
        this.left = left;
        this.right = right;
        this.timestamp = timestamp;
        this.enabled = enabled;
    }

    @Override public final boolean equals(Object other) {
        if (!(other instanceof CacheKey2)) return false;
        CacheKey2 that = (CacheKey2) other;
        // Primitives are compared before the objects; left and right must be non-null, or equals
        // throws NullPointerException.
        return (this.enabled == that.enabled)
            && (this.timestamp == that.timestamp)
            && (this.left.equals(that.left))
            && (this.right.equals(that.right));
    }

    @Override public final int hashCode() {
        // Mixes the same four fields that equals compares, so keys that are equal here feed
        // identical inputs into the hash.
        int result = Boolean.hashCode(enabled) * 31;
        result = RadioUtil.hashCombine(timestamp, result, 31);
        result = 31 * (result + left.hashCode());
        result = result + right.hashCode();
        return result;
    }

    @Override public final String toString() {
        String className = CacheKey2.class.getSimpleName();
        Object[] values = new Object[] {
            left,
            right,
            timestamp,
            enabled,
        };
        // Labels pair with values by index, so the two arrays must stay the same length; output
        // looks like "CacheKey2[a=..., b=..., c=5, d=true]".
        String[] names = "a;b;c;d".split(";");
        StringBuilder buffer = new StringBuilder();
        buffer.append(className).append("[");
        for (int index = 0; index < names.length; ++index) {
            String name = names[index];
            buffer.append(name).append("=").append(values[index]);
            if (index != names.length - 1) buffer.append(", ");
        }
        buffer.append("]");
        return buffer.toString();
    }
}
