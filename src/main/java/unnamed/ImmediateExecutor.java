package unnamed;

/**
 * The worker the activation location cache hands its refreshes to: the screen's background task
 * scope. It answers whether it took the task, so a refused refresh can be retried later.
 */
public final class ImmediateExecutor {
    public final ScopedTasks tasks;

    public ImmediateExecutor(ScopedTasks tasks) {
        this.tasks = tasks;
    }
}
