package unnamed;

import java.util.Objects;

/**
 * A value key that pairs a Band with a ConditionLevel.
 */
public final class SpotKey extends BaseRecord {
    public final Band grid;
    public final ConditionLevel value;

    public SpotKey(Band band, ConditionLevel spotDirection) {
        this.grid = band;
        this.value = spotDirection;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof SpotKey) {
            SpotKey spotKey = (SpotKey) object;
            // grid may be null through Objects.equals, but a null value throws
            // NullPointerException in equals and hashCode.
            if (Objects.equals(this.grid, spotKey.grid) && this.value.equals(spotKey.value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Example: a null grid hashes as 0 * 31 plus the value's hash.
        return Objects.hashCode(this.grid) * 31 + this.value.hashCode();
    }

    @Override
    public final String toString() {
        String[] arrstring;
        Object[] objectArray = new Object[]{this.grid, this.value};
        // The labels come from splitting "a;b" and are paired with the fields by index, so the
        // output reads "SpotKey[a=<grid>, b=<value>]".
        String[] arrstring2 = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
        String[] arrstring3 = arrstring = arrstring2;
        StringBuilder stringBuilder = new StringBuilder(SpotKey.class.getSimpleName());
        stringBuilder.append("[");
        int n = 0;
        while (n < arrstring3.length) {
            stringBuilder.append(arrstring3[n]);
            stringBuilder.append("=");
            stringBuilder.append(objectArray[n]);
            if (n != arrstring3.length - 1) {
                stringBuilder.append(", ");
            }
            ++n;
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }
}
