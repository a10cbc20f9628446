/*
 * Immutable key that pairs an OperatorId with a long timestamp, with value equality and a readable
 * string form.
 */
package unnamed;

import java.util.Objects;

public final class CacheKey3 extends RadioUtil {

    public final OperatorId key;

    public final long timestamp;

    /** The timestamp under the name the TX slot checks read it by: the decode slot's start. */
    public final long slot;

    public CacheKey3(OperatorId key, long timestamp) {
        super();
        this.key = key;
        this.timestamp = timestamp;
        this.slot = timestamp;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean hash;
        hash = false;
        // Equality compares only timestamp and key; slot is left out, since the constructor always
        // sets it to the timestamp.
        if (obj instanceof CacheKey3) {
            if (this.timestamp == ((CacheKey3) obj).timestamp) {
                hash = Objects.equals(this.key, ((CacheKey3) obj).key);
            }
        }
        return hash;
    }

    @Override
    public final int hashCode() {
        // Objects.hashCode gives 0 for a null key, so the hash is then 31 times the timestamp's
        // hash.
        int hashCode = Long.hashCode(this.timestamp) * 31;
        return Objects.hashCode(this.key) + hashCode;
    }

    @Override
    public final String toString() {
        Object[] objArr = new Object[2];
        objArr[0] = this.key;
        objArr[1] = Long.valueOf(this.timestamp);
        String[] split;
        // The field labels come from splitting the constant "a;b", so a key K with timestamp 1000
        // prints as CacheKey3[a=K, b=1000].
        if ("a;b".length() == 0) {
            split = new String[0];
        } else {
            split = "a;b".split(";");
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(CacheKey3.class.getSimpleName());
        stringBuilder.append("[");

        // Labels and values pair by index, and the separator is skipped after the last pair.
        for (int i = 0; i < split.length; i++) {
            stringBuilder.append(split[i]);
            stringBuilder.append("=");
            stringBuilder.append(objArr[i]);
            if (i != split.length - 1) {
                stringBuilder.append(", ");
            }
        }

        stringBuilder.append("]");
        return stringBuilder.toString();
    }
}
