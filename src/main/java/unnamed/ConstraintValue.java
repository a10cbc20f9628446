package unnamed;

/**
 * The state of one work constraint's signal: whether it is known at all, whether it is met, and
 * whether it is paused or forced by an override.
 */
public final class ConstraintValue {
    public final boolean present;
    public final boolean ready;
    public final boolean suspended;
    public final boolean overridden;

    public ConstraintValue(boolean present, boolean ready, boolean suspended, boolean overridden) {
        this.present = present;
        this.ready = ready;
        this.suspended = suspended;
        this.overridden = overridden;
    }
}
