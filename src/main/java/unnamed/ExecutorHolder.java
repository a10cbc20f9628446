package unnamed;

/**
 * Holds a single scheduler in the executor field.
 */
public final class ExecutorHolder {
    public final Scheduler executor;

    public ExecutorHolder(Scheduler executor) {
        this.executor = executor;
    }
}
