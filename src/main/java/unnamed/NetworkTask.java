package unnamed;

/**
 * The catalog updaters' network work: each download runs on the activity's network I/O queue,
 * which refuses work once the activity shuts down.
 */
public final class NetworkTask {
    public final GuardedExecutor executor;

    public NetworkTask(GuardedExecutor executor) {
        this.executor = executor;
    }

    /** Queues one download (name is what it fetches); false when the queue refuses it. */
    public boolean submit(Runnable download, String name) {
        return executor.tryRun(download, name);
    }
}
