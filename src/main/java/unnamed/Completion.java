package unnamed;

/**
 * A job state that is not final yet: an empty state, a single completion node, or the list of
 * nodes (its SentinelValue head), active or not. isActive follows isCancellable unless it is
 * overridden itself; of self and getHandle each implementation overrides one, and the other one
 * follows it.
 */
public interface Completion {
    /** Whether the job in this state is active (started and not finished). */
    default boolean isActive() {
        return isCancellable();
    }

    default boolean isCancellable() {
        return true;
    }

    /** The list of nodes held by this state, or null when it holds no list. */
    default SentinelValue self() {
        return getHandle();
    }

    default SentinelValue getHandle() {
        return self();
    }

    /** True for the head of a node list. */
    default boolean isSentinel() {
        return false;
    }

    /** True once the node was unlinked from its list. */
    default boolean isDetached() {
        return false;
    }
}
