/*
 * A value key made of a start, an end and a closed flag. equals and hashCode both use all three,
 * so keys with the same values match in hash-based collections.
 */
package unnamed;

public final class StateKey extends BaseRecord {
    public final int start;
    public final int end;
    public final boolean closed;

    public StateKey(final int start, final int end, final boolean closed) {
        this.start = start;
        this.end = end;
        this.closed = closed;
    }

    @Override
    public final boolean equals(final Object other) {
        if (other instanceof StateKey) {
            StateKey o = (StateKey) other;
            return closed == o.closed && start == o.start && end == o.end;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Mixes closed, then start, then end with factor 31, the same fields equals compares.
        int result = Boolean.hashCode(closed);
        result = 31 * result + start;
        result = 31 * result + end;
        return result;
    }

    public final int span() {
        // Negative when end is before start.
        return end - start;
    }

    @Override
    public final String toString() {
        Integer startValue = start;
        Integer endValue = end;
        Boolean closedValue = closed;
        Object[] values = new Object[]{startValue, endValue, closedValue};
        // The field labels come from this fixed string, so new StateKey(1, 4, true) prints
        // StateKey[a=1, b=4, c=true].
        final String[] fields = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");
        StringBuilder builder = new StringBuilder(StateKey.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < fields.length; i++) {
            builder.append(fields[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != fields.length - 1) {
                builder.append(", ");
            }
        }

        builder.append("]");
        return builder.toString();
    }
}
