package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The executor of one task type and what happened to the tasks handed to it. submitted counts
 * every submission; each task then ends as completed, failed, rejected or canceled. runsFinished
 * and totalRunNanos cover every run, failed ones too, for the average run time.
 */
public final class TaskExecutorStats {
    public final TaskType taskType;
    public final ThreadPoolExecutor executor;
    public final AtomicLong submitted = new AtomicLong();
    public final AtomicLong completed = new AtomicLong();
    public final AtomicLong failed = new AtomicLong();
    public final AtomicLong rejected = new AtomicLong();
    public final AtomicLong canceled = new AtomicLong();
    public final AtomicLong runsFinished = new AtomicLong();
    public final AtomicLong totalRunNanos = new AtomicLong();

    public TaskExecutorStats(TaskType taskType) {
        this.taskType = taskType;
        AtomicInteger threadCount = new AtomicInteger();
        // Idle threads end after 30 s, so an idle type holds no thread.
        this.executor = new ThreadPoolExecutor(taskType.threads, taskType.threads, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), runnable -> {
                    Thread thread = new Thread(runnable, "belleto-" + taskType.label + "-" + threadCount.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
        this.executor.allowCoreThreadTimeOut(true);
    }
}
