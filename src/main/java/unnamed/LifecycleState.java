package unnamed;

/** Lifecycle states, ordered from destroyed to resumed. */
public enum LifecycleState {
    /**
     * Declaration order sets the ordinals, so reordering changes any ordinal comparison.
     */
    DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED;
}
