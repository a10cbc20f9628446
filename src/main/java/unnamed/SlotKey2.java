/*
 * Immutable key made of a flag and two longs, compared field by field, with a combined hash and a
 * labelled text form.
 */
package unnamed;

public final class SlotKey2 extends RadioUtil {
    public final boolean flag;
    public final long first;
    public final long second;

    public SlotKey2(long j, long j2, boolean z) {
        this.flag = z;
        this.first = j;
        this.second = j2;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        return (obj instanceof SlotKey2) && this.flag == ((SlotKey2) obj).flag && this.first == ((SlotKey2) obj).first && this.second == ((SlotKey2) obj).second;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // The flag's hash seeds the value; first is folded in through RadioUtil.hashCombine, and
        // the hash of second is added last.
        int hashCode = Boolean.hashCode(this.flag) * 31;
        int hashCombine = RadioUtil.hashCombine(this.first, hashCode, 31);
        return Long.hashCode(this.second) + hashCombine;
    }

    @Override // java.lang.Object
    public final String toString() {
        Boolean bool = this.flag;
        Long l = this.first;
        Long l2 = this.second;
        Object[] values = {bool, l, l2};
        // The values print in the order flag, first, second under the names a, b and c, so new
        // SlotKey2(5, 7, true) renders as SlotKey2[a=true, b=5, c=7].
        String[] names = "a;b;c".length() == 0 ? new String[0] : "a;b;c".split(";");
        StringBuilder sb = new StringBuilder(SlotKey2.class.getSimpleName());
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
