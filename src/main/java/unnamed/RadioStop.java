package unnamed;

/**
 * The shutdown hook for the radio runtime: when the app shuts down the runtime is closed for good,
 * so the radio controller is closed with it.
 */
public final class RadioStop implements ThrowingRunnable {
    public final RadioSession runtime;

    public RadioStop(RadioSession runtime) {
        this.runtime = runtime;
    }

    @Override
    public void run() {
        runtime.close(false);
    }
}
