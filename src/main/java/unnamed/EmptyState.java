/*
 * A Completion that holds no value: self() returns null, isActive() reports the flag, and
 * toString() prints Empty{Active} or Empty{New}.
 */
package unnamed;

public final class EmptyState implements Completion {
    public final boolean active;

    public EmptyState(boolean active) {
        this.active = active;
    }

    @Override
    public final boolean isActive() {
        return active;
    }

    @Override
    public final SentinelValue self() {
        return null;
    }

    @Override
    public final String toString() {
        return "Empty{" + (active ? "Active" : "New") + '}';
    }
}
