/*
 * Value key pairing an activation with a timestamp; two keys are equal only when they hold the
 * same activation object and the same timestamp.
 */
package unnamed;

import java.util.Objects;

public final class TimedKey2 extends BaseRecord {
    public final Activation mode;
    public final long timestamp;

    public TimedKey2(Activation mode, long timestamp) {
        this.mode = mode;
        this.timestamp = timestamp;
    }

    @Override
    public final boolean equals(Object other) {
        boolean sameTimestamp;
        if (this == other) {
            sameTimestamp = true;
            return sameTimestamp;
        } else if (other instanceof TimedKey2) {
            TimedKey2 otherKey = (TimedKey2) other;
            // The activation is compared by reference, not with equals, so two equal but distinct
            // activations give unequal keys.
            if (this.timestamp == otherKey.timestamp && this.mode == otherKey.mode) {
                sameTimestamp = true;
            } else {
                sameTimestamp = false;
            }

            return sameTimestamp;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // The same activation reference and timestamp always give the same hash, matching equals;
        // a null activation contributes 0.
        return Objects.hashCode(this.mode) + Long.hashCode(this.timestamp) * 31;
    }

    @Override
    public final String toString() {
        Long boxedTimestamp = this.timestamp;
        Object[] values = new Object[]{this.mode, boxedTimestamp};
        String[] names;
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            // The names a and b label mode and timestamp in that order, giving for example
            // TimedKey2[a=<mode>, b=1000].
            names = "a;b".split(";");
        }

        StringBuilder builder = new StringBuilder(this.getClass().getSimpleName());
        builder.append("[");

        for (int i = 0; i < names.length; ++i) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }

        builder.append("]");
        return builder.toString();
    }
}
