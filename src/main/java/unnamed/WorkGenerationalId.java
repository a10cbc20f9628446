/*
 * Value key pairing a work spec id with a generation number. Equality and hashing use both parts,
 * so two generations of the same work spec are different keys.
 */
package unnamed;

public final class WorkGenerationalId {
    public final int generation;
    public final String workSpecId;

    public WorkGenerationalId(int generation, String workSpecId) {
        // Dereferencing the id rejects null at construction, which hashCode relies on.
        workSpecId.getClass();
        this.workSpecId = workSpecId;
        this.generation = generation;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WorkGenerationalId)) {
            return false;
        }
        WorkGenerationalId other = (WorkGenerationalId) obj;
        return Equality.objectsEqual(this.workSpecId, other.workSpecId) && this.generation == other.generation;
    }

    @Override
    public final int hashCode() {
        // For example, generation 2 and an id whose hash is h give 31·h + 2.
        return Integer.hashCode(this.generation) + this.workSpecId.hashCode() * 31;
    }

    @Override
    public final String toString() {
        return "WorkGenerationalId(workSpecId=" + this.workSpecId + ", generation=" + this.generation + ")";
    }
}
