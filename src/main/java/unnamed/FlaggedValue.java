/*
 * Immutable pair of a label and a flag, whose equality, hash and text form all depend on both
 * fields.
 */
package unnamed;

/**
 * Value holding a label and a flag.
 */
public final class FlaggedValue extends RadioUtil {
    public final boolean flag;
    public final String label;

    public FlaggedValue(String label, boolean flag) {
        this.flag = flag;
        this.label = label;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof FlaggedValue) {
            FlaggedValue that = (FlaggedValue) other;
            return this.flag == that.flag && this.label.equals(that.label);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Computed as 31 times the flag hash plus the label hash: true with label "x" gives 1231 *
        // 31 + 120 = 38281.
        int result = Boolean.hashCode(this.flag) * 31;
        return this.label.hashCode() + result;
    }

    @Override
    public String toString() {
        Object[] values = new Object[2];
        values[0] = flag;
        values[1] = label;
        String[] names;
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            // The field names are fixed as a and b, in the same order as values.
            names = "a;b".split(";");
        }
        // Renders as SimpleName[name=value, ...]
        StringBuilder builder = new StringBuilder(FlaggedValue.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            // A separator follows every pair except the last, so a true flag with label "x"
            // renders as FlaggedValue[a=true, b=x].
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
