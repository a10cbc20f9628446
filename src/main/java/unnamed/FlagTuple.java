/*
 * Immutable value of two flags and a stamp, with field-by-field equality and a printable form that
 * labels the fields a, b and c in declaration order, such as FlagTuple[a=true, b=42, c=false].
 */
package unnamed;

public final class FlagTuple extends BaseRecord {
    public final boolean enabled;
    public final long stamp;
    public final boolean locked;

    public FlagTuple(boolean enabled, long stamp, boolean locked) {
        this.enabled = enabled;
        this.stamp = stamp;
        this.locked = locked;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof FlagTuple) {
            FlagTuple e = (FlagTuple) o;
            if (enabled == e.enabled && locked == e.locked && stamp == e.stamp) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // hash = (h(enabled)*31 + h(locked))*31 + h(stamp); for true, false, 0 this is (1231*31 +
        // 1237)*31 + 0 = 1221338.
        int head = (Boolean.hashCode(enabled) * 31 + Boolean.hashCode(locked)) * 31;
        return Long.hashCode(stamp) + head;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[3];
        int i = 0;
        values[0] = enabled;
        values[1] = stamp;
        values[2] = locked;
        String[] names;
        // An empty name string skips the split so no blank label is printed.
        if ("a;b;c".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c".split(";");
        }
        StringBuilder builder = new StringBuilder(FlagTuple.class.getSimpleName());
        builder.append("[");
        for (; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            // The separator goes between fields only, not after the last.
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
