package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

/**
 * An executor queue that takes work only while its guard allows it (the activity's IO queues
 * refuse new work once the activity shuts down). tryRun reports a refusal instead of throwing.
 */
public final class GuardedExecutor implements Executor {
    public final BoundExecutor executor;
    public final BooleanSupplier guard;

    public GuardedExecutor(BoundExecutor executor, BooleanSupplier guard) {
        this.executor = executor;
        this.guard = guard;
    }

    /** Queues task (name says what it is, for the caller's log); false when the guard or the queue refuses it. */
    public boolean tryRun(Runnable task, String name) {
        if (!guard.getAsBoolean()) {
            return false;
        }
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    @Override
    public void execute(Runnable task) {
        if (!tryRun(task, null)) {
            throw new RejectedExecutionException("executor is shut down");
        }
    }
}
