/*
 * Immutable value holding two booleans, with equality, hashing and a readable toString over both.
 */
package unnamed;

public final class FlagPair extends RadioUtil {
    public final boolean first;

    public final boolean second;

    public FlagPair(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof FlagPair) {
            FlagPair pair = (FlagPair) obj;
            if (this.first == pair.first && this.second == pair.second) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Adds the second's hash to 31 times the first's, so (true, false) gives 1231 * 31 + 1237
        // = 39398 and (false, true) gives 1237 * 31 + 1231 = 39578.
        return Boolean.hashCode(this.second) + (Boolean.hashCode(this.first) * 31);
    }

    @Override
    public final String toString() {
        Boolean firstValue = this.first;
        Boolean secondValue = this.second;
        String str = "a;b";
        // The field labels are a and b, paired by position with the values below, so (true, false)
        // prints FlagPair[a=true, b=false].
        String[] names = str.length() == 0 ? new String[0] : str.split(";");
        Object[] values = new Object[]{firstValue, secondValue};
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]);
            sb.append("=");
            sb.append(values[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
