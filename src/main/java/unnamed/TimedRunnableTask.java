/*
 * Runs one runnable as a Callable and records the outcome in shared state. A RuntimeException or
 * LinkageError from the runnable sets the failed flag, and the error is passed with the task name
 * to the error reporter. Whether or not the run succeeds, its elapsed time and one finished run
 * are added to the stats counters.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class TimedRunnableTask implements Callable<Object> {
    public final AtomicBoolean failed;
    public final ErrorLogger2 errorReporter;
    public final Runnable runnable;
    public final TaskExecutorStats stats;
    public final String taskName;

    public TimedRunnableTask(ClockSupplier clock, Runnable runnable, AtomicBoolean failed, ErrorLogger2 errorReporter, String taskName, TaskExecutorStats stats) {
        this.runnable = runnable;
        this.failed = failed;
        this.errorReporter = errorReporter;
        this.taskName = taskName;
        this.stats = stats;
    }

    @Override
    public final Object call() {
        Runnable runnable = this.runnable;
        AtomicBoolean failed = this.failed;
        ErrorLogger2 errorReporter = this.errorReporter;
        String taskName = this.taskName;
        TaskExecutorStats stats = this.stats;
        AtomicLong completedCount = stats.runsFinished;
        AtomicLong totalDurationNanos = stats.totalRunNanos;
        long startTime = Clock.nanoTime();
        try {
            try {
                runnable.run();
            } catch (LinkageError | RuntimeException e) {
                failed.set(true);
                // Failures of the error reporter itself are ignored.
                try {
                    errorReporter.log(taskName, e);
                } catch (LinkageError | RuntimeException ignored) {
                }
            }
        } finally {
            long elapsed = Clock.nanoTime() - startTime;
            // Only a positive interval is added, so a clock reading equal to or earlier than the
            // start never lowers the total.
            if (elapsed > 0) {
                totalDurationNanos.addAndGet(elapsed);
            }
            // This runs in finally, so failed runs, and runs that end in any other thrown Error,
            // still count as finished.
            completedCount.incrementAndGet();
        }
        return null;
    }
}
