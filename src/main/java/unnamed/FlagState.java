/*
 * Immutable value pairing a forecast entry with visible and locked flags. Equality and hashing use
 * all three fields, and toString prints them under the short names a, b and c.
 */
package unnamed;

public final class FlagState extends RadioUtil {

    public final ForecastEntry target;
    public final boolean visible;
    public final boolean locked;

    public FlagState(ForecastEntry target, boolean visible, boolean locked) {
        this.target = target;
        this.visible = visible;
        this.locked = locked;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof FlagState)) return false;
        FlagState other = (FlagState) o;
        // This parses as (!visible) == other.visible, which is true exactly when the two flags
        // differ, so a mismatch returns false.
        if (!visible == other.visible) return false;
        if (!locked == other.locked) return false;
        if (!target.equals(other.target)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = HashCodes.mixBoolean(Boolean.hashCode(visible) * 31, 31, locked);
        // Each input to the hash is a field that equals compares, so equal objects give equal
        // hashes.
        return target.hashCode() + result;
    }

    @Override
    public String toString() {
        Object[] values = new Object[]{target, visible, locked};
        // The names must stay in the same order as values, giving for example
        // FlagState[a=<target>, b=true, c=false].
        String[] names = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");
        StringBuilder builder = new StringBuilder(FlagState.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            // Puts a separator between pairs but none after the last one.
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
