package unnamed;

/**
 * The shutdown hook for the radio runtime: the radio controller is closed with it, unless the
 * runtime is retained for the activity that replaces this one after a configuration change.
 */
public final class RadioStop implements ThrowingRunnable {
    public final RadioSession runtime;

    public RadioStop(RadioSession runtime) {
        this.runtime = runtime;
    }

    @Override
    public void run() {
        runtime.close(runtime.retained);
    }
}
