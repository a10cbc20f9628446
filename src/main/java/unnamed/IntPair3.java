/*
 * Immutable pair of ints with value equality, a matching hash and a labelled text form.
 */
package unnamed;

public final class IntPair3 extends RadioUtil {
    public final int first;
    public final int second;

    public IntPair3(int i, int i2) {
        this.first = i;
        this.second = i2;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        return (obj instanceof IntPair3) && this.first == ((IntPair3) obj).first && this.second == ((IntPair3) obj).second;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // The hash is 31 times first plus second, with int overflow wrapping; for (2, 3) it gives
        // 65, and equal pairs always hash alike.
        return this.second + (this.first * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        Integer num = this.first;
        Integer num2 = this.second;
        Object[] values = {num, num2};
        // The fields print under the fixed names a and b, so (2, 3) renders as IntPair3[a=2, b=3].
        String[] names = "a;b".length() == 0 ? new String[0] : "a;b".split(";");
        StringBuilder sb = new StringBuilder(IntPair3.class.getSimpleName());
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
