package unnamed;

/**
 * Runs the activity's pause and teardown steps against an attached runtime. Each step runs on its
 * own: one that fails is logged with its label and the steps after it still run.
 */
public final class RuntimeLifecycle {
    public final MainActivityBridge host;
    /** Cleared before any pause or teardown step runs, so callbacks see the runtime as stopped. */
    public volatile boolean active;
    /** Set once teardown has started; teardown then never runs again. */
    public volatile boolean destroyed;

    public RuntimeLifecycle(MainActivityBridge host) {
        this.host = host;
    }

    public void run(Runnable step, String label) {
        try {
            step.run();
        } catch (RuntimeException | LinkageError e) {
            host.logWarning("Lifecycle step '" + label + "' failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
