/*
 * Pairs a string id with a CallsignRecord state as a value type. equals compares ids by content
 * but states by reference.
 */
package unnamed;

public final class IdAndState {
    public String id;
    public CallsignRecord state;

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IdAndState)) return false;
        IdAndState other = (IdAndState) o;
        if (!java.util.Objects.equals(id, other.id)) {
            return false;
        }
        return state == other.state;
    }

    @Override
    public final int hashCode() {
        // Requires both fields to be non-null; a null id or state throws here even though equals
        // accepts a null id.
        return state.hashCode() + (id.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "IdAndState(id=" + id + ", state=" + state + ")";
    }
}
