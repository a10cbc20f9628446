/*
 * Immutable pair of an int count and a long time, with value equality, a matching hash and a
 * string form that lists named fields.
 */
package unnamed;

public final class IntLongKey extends BaseRecord {
    public final int count;
    public final long time;

    public IntLongKey(int i, long j) {
        this.time = j;
        this.count = i;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj instanceof IntLongKey) {
            IntLongKey intLongKey = (IntLongKey) obj;
            if (this.count == intLongKey.count && this.time == intLongKey.time) {
                return true;
            }
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Count 2 and time 5 hash to 2 * 31 + Long.hashCode(5) = 62 + 5 = 67.
        return Long.hashCode(this.time) + (this.count * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        String[] names;
        Long timeValue = Long.valueOf(this.time);
        Integer countValue = Integer.valueOf(this.count);
        Object[] values = {timeValue, countValue};
        // The name list is a constant, so the split branch is the one taken; names pair with
        // values by index, so a is the time and b the count.
        if ("a;b".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b".split(";");
        }
        StringBuilder sb = new StringBuilder(IntLongKey.class.getSimpleName());
        sb.append("[");
        // Pairs are joined by comma-space with none after the last; count 2, time 5 prints
        // IntLongKey[a=5, b=2].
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
