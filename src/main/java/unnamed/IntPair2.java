/*
 * Value pair of two ints with field-wise equals, a 31-based hashCode and a toString labelling the
 * fields a and b.
 */
package unnamed;

public final class IntPair2 extends RadioUtil {
    public final int first;
    public final int second; 

    public IntPair2(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override public final boolean equals(Object other) {
        if (!(other instanceof IntPair2)) return false;
        IntPair2 that = (IntPair2) other;
        return (this.first == that.first)
            && (this.second == that.second);
    }

    @Override public final int hashCode() {
        int result = 0;
        // Example: first 2, second 3 gives 31*(31*0+2)+3 = 65; overflow just wraps, which hashing
        // tolerates.
        result = 31 * result + first;
        result = 31 * result + second;
        return result;
    }

    @Override public final String toString() {
        String className = IntPair2.class.getSimpleName();
        Object[] values = new Object[] {
            first,
            second,
        };
        // Labels match values by index; the pair above prints "IntPair2[a=2, b=3]", with no
        // separator after the last field.
        String[] names = "a;b".split(";");
        StringBuilder buffer = new StringBuilder();
        buffer.append(className).append("[");
        for (int index = 0; index < names.length; ++index) {
            String name = names[index];
            buffer.append(name).append("=").append(values[index]);
            if (index != names.length - 1) buffer.append(", ");
        }
        buffer.append("]");
        return buffer.toString();
    }
}
