/*
 * Immutable value of seven settings: metered, roaming and persistent flags, a priority, a retry
 * count, a label and a deadline. equals, hashCode and toString each cover all seven fields, so two
 * instances built from the same arguments are equal and hash alike.
 */
package unnamed;

import java.util.Objects;

public final class RetryPolicy3 extends RadioUtil {


    /**
     * Parameter names differ from the fields: tag fills label, deadline fills deadlineMillis and
     * allowCache fills persistent.
     */
    public RetryPolicy3(boolean isMetered, boolean isRoaming, int priority, int retries, String tag, long deadline, boolean allowCache) {
        this.metered = isMetered;
        this.roaming = isRoaming;
        this.priority = priority;
        this.retries = retries;
        this.label = tag;
        this.deadlineMillis = deadline;
        this.persistent = allowCache;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (!(obj instanceof RetryPolicy3)) {
            return false;
        }
        RetryPolicy3 other = (RetryPolicy3) obj;
        // Compares the fields one by one; label is compared null-safely, so a null label equals
        // only another null label.
        return (this.metered == other.metered) &&
                (this.roaming == other.roaming) &&
                (this.persistent == other.persistent) &&
                (this.priority == other.priority) &&
                (this.retries == other.retries) &&
                (this.deadlineMillis == other.deadlineMillis) &&
                Objects.equals(this.label, other.label);
    }

    @Override
    public final int hashCode() {
        // Combines the fields with the usual 31 multiplier in a fixed order; the set of fields
        // used here must stay the same as in equals.
        int result = Boolean.hashCode(metered);
        result = result * 31 + Boolean.hashCode(roaming);
        result = result * 31 + Boolean.hashCode(persistent);
        result = result * 31 + Integer.hashCode(priority);
        result = result * 31 + Integer.hashCode(retries);
        result = result * 31 + Long.hashCode(deadlineMillis);
        result = result * 31 + Objects.hashCode(label);
        return result;
    }

    @Override
    public final String toString() {
        String name = RetryPolicy3.class.getSimpleName();
        // Values follow constructor order and pair by position with the keys a to g, giving for
        // example RetryPolicy3[a=true, b=false, c=1, d=3, e=sync, f=5000, g=true]. Both lists must
        // stay the same length.
        Object[] values = {Boolean.valueOf(metered), Boolean.valueOf(roaming), Integer.valueOf(priority), Integer.valueOf(retries), label, Long.valueOf(deadlineMillis), Boolean.valueOf(persistent)};
        String[] split = "a;b;c;d;e;f;g".length() == 0 ? new String[0] : "a;b;c;d;e;f;g".split(";");
        StringBuilder sb = new StringBuilder(name);
        sb.append("[");
        for (int i = 0; i < split.length; i++) {
            sb.append(split[i]);
            sb.append("=");
            sb.append(values[i]);
            if (i != split.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }


    public final int retries;

    public final String label;

    public final long deadlineMillis;

    public final boolean persistent;

    public final boolean metered;

    public final boolean roaming;

    public final int priority;
}
