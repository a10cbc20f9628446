package unnamed;

/**
 * One step of the runtime shutdown: its label for the log, the action, whether it runs off the UI
 * thread, and whether the shutdown must wait for it.
 */
public final class ShutdownHook {
    public final String label;
    public final ThrowingRunnable action;
    public final boolean background;
    public final boolean required;

    public ShutdownHook(String label, ThrowingRunnable action, boolean background, boolean required) {
        this.label = label;
        this.action = action;
        this.background = background;
        this.required = required;
    }
}
