/*
 * Wraps one value, with equality and hash taken from that value; a null value hashes to 0.
 * toString shows a ClosedState's own text, and Value(...) for anything else.
 */
package unnamed;

public final class ValueHolder3 {
    public static final ValueHolderCompanion EMPTY = new ValueHolderCompanion();
    public final Object value;

    public ValueHolder3(Object value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof ValueHolder3) && BelletoUtils.objectsEqual(this.value, ((ValueHolder3) obj).value);
    }

    @Override
    public final int hashCode() {
        Object obj = this.value;
        return obj == null ? 0 : obj.hashCode();
    }

    @Override
    public final String toString() {
        Object obj = this.value;
        return obj instanceof ClosedState ? ((ClosedState) obj).toString() : "Value(" + obj + ")";
    }
}
