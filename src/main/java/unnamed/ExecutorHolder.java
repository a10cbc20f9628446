package unnamed;

/**
 * Holds a single scheduler in the executor field. Closing the holder closes the scheduler.
 */
public final class ExecutorHolder implements AutoCloseable {
    public final Scheduler executor;

    public ExecutorHolder(Scheduler executor) {
        this.executor = executor;
    }

    @Override
    public final void close() {
        executor.close();
    }
}
