package unnamed;

import java.io.Closeable;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The thread pool behind the default and IO coroutine dispatchers. CPU-bound (non-blocking) tasks
 * share at most corePoolSize threads; tasks marked blocking get threads of their own, up to
 * maxPoolSize threads in all, so blocking IO never starves the CPU-bound work. Idle threads end
 * after idleWorkerKeepAliveNs.
 */
public final class TaskScheduler implements Executor, Closeable {
    public final int corePoolSize;
    public final int maxPoolSize;
    public final long idleWorkerKeepAliveNs;
    public final String schedulerName;
    public final ThreadPoolExecutor cpuWorkers;
    public final ThreadPoolExecutor blockingWorkers;
    private final AtomicInteger threadCount = new AtomicInteger();

    public TaskScheduler(int corePoolSize, int maxPoolSize, long idleWorkerKeepAliveNs, String schedulerName) {
        if (corePoolSize < 1) {
            throw new IllegalArgumentException("Core pool size " + corePoolSize + " should be at least 1");
        }
        if (maxPoolSize < corePoolSize) {
            throw new IllegalArgumentException("Max pool size " + maxPoolSize + " should be greater than or equals to core pool size " + corePoolSize);
        }
        if (idleWorkerKeepAliveNs <= 0L) {
            throw new IllegalArgumentException("Idle worker keep alive time " + idleWorkerKeepAliveNs + " must be positive");
        }
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.idleWorkerKeepAliveNs = idleWorkerKeepAliveNs;
        this.schedulerName = schedulerName;
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, schedulerName + "-worker-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        this.cpuWorkers = new ThreadPoolExecutor(corePoolSize, corePoolSize, idleWorkerKeepAliveNs,
                TimeUnit.NANOSECONDS, new LinkedBlockingQueue<>(), factory);
        this.cpuWorkers.allowCoreThreadTimeOut(true);
        // At least one blocking thread, even when the pool has no room above its core size.
        int blockingThreads = Math.max(1, maxPoolSize - corePoolSize);
        this.blockingWorkers = new ThreadPoolExecutor(blockingThreads, blockingThreads, idleWorkerKeepAliveNs,
                TimeUnit.NANOSECONDS, new LinkedBlockingQueue<>(), factory);
        this.blockingWorkers.allowCoreThreadTimeOut(true);
    }

    /**
     * The dispatchers' entry: mask 6 is a plain dispatch; mask 2 (dispatchYield) asks for tail
     * dispatch, so the task goes behind those already waiting.
     */
    public static void submit(TaskScheduler scheduler, Runnable block, int mask) {
        boolean tailDispatch = (mask & 4) == 0;
        scheduler.dispatch(block, false, tailDispatch);
    }

    /**
     * Runs block on a CPU thread, or on a blocking thread when blocking is set. Every task joins
     * the back of its queue, so tailDispatch needs no separate path here.
     */
    public void dispatch(Runnable block, boolean blocking, boolean tailDispatch) {
        ThreadPoolExecutor workers = blocking ? blockingWorkers : cpuWorkers;
        try {
            workers.execute(block);
        } catch (RejectedExecutionException e) {
            throw new RejectedExecutionException(schedulerName + " was terminated", e);
        }
    }

    @Override
    public void execute(Runnable command) {
        dispatch(command, false, false);
    }

    /** Stops taking tasks and waits up to 10 s for the running ones. */
    @Override
    public void close() {
        cpuWorkers.shutdown();
        blockingWorkers.shutdown();
        try {
            cpuWorkers.awaitTermination(10L, TimeUnit.SECONDS);
            blockingWorkers.awaitTermination(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return schedulerName + "@" + Integer.toHexString(System.identityHashCode(this))
                + "[cpu=" + cpuWorkers.getPoolSize() + "/" + corePoolSize
                + ", blocking=" + blockingWorkers.getPoolSize()
                + ", queued=" + (cpuWorkers.getQueue().size() + blockingWorkers.getQueue().size()) + "]";
    }
}
