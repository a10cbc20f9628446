package unnamed;

/**
 * How an activation program takes part in a logged contact: whether a reference is required,
 * whether the program is enabled, and whether its references are still pending.
 */
public final class ProgramFlags {
    public final boolean required;
    public final boolean enabled;
    public final boolean pending;

    public ProgramFlags(boolean required, boolean enabled, boolean pending) {
        this.required = required;
        this.enabled = enabled;
        this.pending = pending;
    }
}
