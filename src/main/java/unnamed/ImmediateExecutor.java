package unnamed;

/**
 * The worker the activation location cache hands its refreshes to. The queue answers whether it
 * took the task, so a refused refresh can be retried later.
 */
public final class ImmediateExecutor {
    public final CommandQueue tasks;

    public ImmediateExecutor(CommandQueue tasks) {
        this.tasks = tasks;
    }
}
