/*
 * Key built from a PreparedQso and a QsoContact. Equality compares the first by identity and the
 * second by equals; hashCode follows the same split, so equal keys hash alike. toString prints
 * PairKey[a=first, b=second].
 */
package unnamed;

import java.util.Objects;

public final class PairKey extends RadioUtil {

    public final PreparedQso first;

    public final QsoContact second;


    public PairKey(PreparedQso first, QsoContact second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof PairKey) {
            PairKey queryKey = (PairKey) other;
            // second must be non-null, or equals and hashCode throw NullPointerException.
            return this.first == queryKey.first && this.second.equals(queryKey.second);
        }
        return false;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[]{this.first, this.second};
        String str = "a;b";
        // The fixed name list a;b splits into two labels that line up with the values array by
        // position.
        String[] names = str.length() == 0 ? new String[0] : str.split(";");
        StringBuilder builder = new StringBuilder(PairKey.class.getSimpleName());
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

    @Override
    public final int hashCode() {
        return (Objects.hashCode(first) * 31) + second.hashCode();
    }
}
