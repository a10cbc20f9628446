package unnamed;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** A future task that counts successes, failures and cancellations in shared statistics. */
public final class TrackedFutureTask extends FutureTask {

    /** Stores the statistics updated when the task completes. */
    public final TaskExecutorStats stats;

    /** Failure flag shared with the wrapped runnable; when set, the task counts as failed. */
    public final AtomicBoolean failed;

    /**
     * Set once the outcome has been counted, by {@link #done()} or by a submitter whose execute
     * was refused.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();

    public TrackedFutureTask(TaskExecutorStats stats, String taskName, Runnable task,
                             ErrorLogger2 errorReporter, ClockSupplier clock) {
        this(stats, taskName, task, errorReporter, clock, new AtomicBoolean());
    }

    /**
     * The same AtomicBoolean goes to the wrapped runnable and to this task, so the runnable can
     * mark a failure that done() later reads.
     */
    private TrackedFutureTask(TaskExecutorStats stats, String taskName, Runnable task,
                              ErrorLogger2 errorReporter, ClockSupplier clock, AtomicBoolean failed) {
        super(new TimedRunnableTask(clock, task, failed, errorReporter, taskName, stats));
        this.stats = stats;
        this.failed = failed;
    }

    /** Counts the outcome of the task once: cancelled, failed or successful. */
    @Override
    public final void done() {
        TaskExecutorStats localStats = stats;
        AtomicLong failures = localStats.failed;
        // The compare-and-set makes sure an outcome is counted at most once per task.
        if (cancelled.compareAndSet(false, true)) {
            if (isCancelled()) {
                localStats.canceled.incrementAndGet();
            } else {
                try {
                    get();
                    // A run that returns normally still counts as a failure if the runnable set
                    // the shared flag.
                    if (failed.get()) {
                        failures.incrementAndGet();
                    } else {
                        localStats.completed.incrementAndGet();
                    }
                } catch (ExecutionException ignored) {
                    failures.incrementAndGet();

                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    failures.incrementAndGet();
                }
            }
        }
    }

    /** Rethrows any {@link Error} other than a {@link LinkageError}. */
    @Override
    public final void setException(Throwable error) {
        // The error is stored first so the future completes and waiters are released before an
        // Error is rethrown. A LinkageError is only stored.
        super.setException(error);
        if (error instanceof Error) {
            if (!(error instanceof LinkageError)) {
                throw (Error) error;
            }
        }
    }
}
