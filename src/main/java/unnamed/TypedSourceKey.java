/*
 * Combines a PreparedQso, a QsoContact and a flag into a value key whose equality and hash use all
 * three fields.
 */
package unnamed;

import java.util.Objects;

public final class TypedSourceKey extends RadioUtil {
    public final PreparedQso type;
    public final QsoContact source;
    public final boolean flag;

    public TypedSourceKey(PreparedQso type, QsoContact source, boolean flag) {
        this.type = type;
        this.source = source;
        this.flag = flag;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof TypedSourceKey)) return false;
        if (flag != ((TypedSourceKey) other).flag) return false;
        // type is compared by reference, while source is compared with its own equals.
        if (type != ((TypedSourceKey) other).type) return false;
        if (!source.equals(((TypedSourceKey) other).source)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(flag);
        // Objects.hashCode gives 0 for a null type, so a key with a null type still hashes.
        result = 31 * result + Objects.hashCode(type);
        return 31 * result + source.hashCode();
    }

    @Override
    public final String toString() {
        String clazz = TypedSourceKey.class.getSimpleName();
        Object[] objects = new Object[]{type, source, flag};
        // The labels a, b and c print for type, source and flag, in that order.
        String[] names = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");

        String result = clazz + "[";

        for (int i = 0, n = names.length; i < n; i++) {
            String field = names[i];
            result = result + field + "=" + objects[i];
            if (i != names.length - 1) {
                result = result + ", ";
            }
        }

        result = result + "]";
        return result;
    }
}
