/*
 * Immutable key made of a time range, a DecodeAction and an active flag, compared by value over
 * those four fields. id is always set from startTime and takes no part in equals, hashCode or
 * toString.
 */
package unnamed;

import java.util.Objects;

public final class CacheKey extends RadioUtil {
    public final boolean active;
    public final DecodeAction band;
    public final long endTime;
    public final long startTime;
    /** The key's sequence number (startTime): each change of the key state counts it on by one. */
    public final long id;

    public CacheKey(long startTime, long endTime, DecodeAction band, boolean active) {
        this.startTime = startTime;
        this.id = startTime;
        this.endTime = endTime;
        this.band = band;
        this.active = active;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof CacheKey) {
            CacheKey cacheKey = (CacheKey) obj;
            if (this.active == cacheKey.active && this.startTime == cacheKey.startTime && this.endTime == cacheKey.endTime && Objects.equals(this.band, cacheKey.band)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines the fields with hashCombine and 31, starting from the active flag, then
        // startTime, then endTime, and finally adds the band's hash (0 for a null band), so it
        // covers the same four fields that equals compares.
        return Objects.hashCode(this.band) + RadioUtil.hashCombine(this.endTime, RadioUtil.hashCombine(this.startTime, Boolean.hashCode(this.active) * 31, 31), 31);
    }

    @Override
    public final String toString() {
        // Values are listed in the same order as the split names, so each name is printed with the
        // value at the same index.
        Object[] values = new Object[]{Long.valueOf(this.startTime), Long.valueOf(this.endTime), this.band, Boolean.valueOf(this.active)};
        String[] names;
        // The names string is never empty, so the split branch always runs and yields four names,
        // one for each value.
        if ("a;b;c;d".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d".split(";");
        }
        StringBuilder builder = new StringBuilder(CacheKey.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
