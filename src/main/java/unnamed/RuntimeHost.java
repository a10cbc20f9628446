package unnamed;

/**
 * The app runtime as its shutdown sees it: where its notes go, and whether it still counts as
 * running. A shutdown that cannot even be scheduled (ActionConsumer kind 4) notes why and marks
 * the runtime as no longer running.
 */
public final class RuntimeHost {
    public final MessageSink log;
    public volatile boolean running;

    public RuntimeHost(MessageSink log, boolean running) {
        this.log = log;
        this.running = running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
}
