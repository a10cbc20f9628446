/*
 * Keys a pair of SettingsMap objects by identity together with an extras map compared by value.
 */
package unnamed;

import java.util.Map;
import java.util.Objects;

public final class TupleKey extends BaseRecord {
    public final SettingsMap first;
    public final SettingsMap second;
    public final Map extras;


    public TupleKey(SettingsMap first, SettingsMap second, Map extras) {
        this.first = first;
        this.second = second;
        this.extras = extras;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof TupleKey) {
            TupleKey that = (TupleKey) object;
            // first and second compare by reference, so two equal but distinct SettingsMap objects
            // give unequal keys; extras may be null.
            return first == that.first
                    && second == that.second
                    && Objects.equals(extras, that.extras);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // first and second must be non-null here; identical references share a hash, which keeps
        // hashCode consistent with equals.
        return 31 * (31 * first.hashCode() + second.hashCode()) + Objects.hashCode(extras);
    }

    @Override
    public final String toString() {
        Object[] elements = {first, second, extras};
        // Labels are a, b, c in element order, giving for example TupleKey[a=x, b=y, c={}].
        String[] fieldNames = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");
        StringBuilder sb = new StringBuilder(TupleKey.class.getSimpleName());
        sb.append("[");
        for (int i = 0; i < fieldNames.length; ++i) {
            sb.append(fieldNames[i]).append("=").append(elements[i]);
            if (i != fieldNames.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
