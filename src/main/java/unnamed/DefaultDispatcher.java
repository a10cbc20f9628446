/*
 * A static initializer builds the single DEFAULT instance with a TaskScheduler sized from
 * SchedulerDefaults. dispatch and dispatchYield both submit to that pool and differ only in the
 * value passed, 6 versus 2. limitedParallelism returns this instance once the request reaches the
 * core pool size and defers to the parent class below it. close always throws.
 */
package unnamed;

import java.util.concurrent.Executor;

/*
 * Shared default dispatcher backed by a single task scheduler; it cannot be closed.
 */
public final class DefaultDispatcher extends SerialExecutorTask {
    public static final DefaultDispatcher DEFAULT;

    public TaskScheduler pool;

    static {
        final DefaultDispatcher instance = new DefaultDispatcher();
        final int corePoolSize = SchedulerDefaults.corePoolSize;
        final int maxPoolSize = SchedulerDefaults.maxPoolSize;
        final long idleWorkerKeepAliveNs = SchedulerDefaults.idleWorkerKeepAliveNs;
        final String schedulerName = SchedulerDefaults.schedulerName;
        instance.pool = new TaskScheduler(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName);
        DEFAULT = instance;
    }

    @Override
    public void dispatch(final Composable context, final Runnable block) {
        TaskScheduler.submit(this.pool, block, 6);
    }

    @Override
    public void dispatchYield(final Composable context, final Runnable block) {
        TaskScheduler.submit(this.pool, block, 2);
    }

    @Override
    public ContinuationDispatcher limitedParallelism(final int parallelism) {
        AlignmentWindow.checkParallelism(parallelism);
        // If corePoolSize were 4, a request for 4 or 8 would return this dispatcher, while a
        // request for 2 would go to super.limitedParallelism.
        return (parallelism >= SchedulerDefaults.corePoolSize) ? this : super.limitedParallelism(parallelism);
    }

    @Override
    public Executor getExecutor() {
        // Hands out the shared pool itself, so tasks given to it run on the same workers as
        // dispatched blocks.
        return this.pool;
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }

    @Override
    public String toString() {
        return "Dispatchers.Default";
    }
}
