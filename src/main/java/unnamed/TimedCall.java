/*
 * Wraps a queued CallableAction. It records the worker thread on the queue and logs a started
 * entry and a finished entry for the command. Wait time runs from startTime, the constructor's
 * second argument, to the moment call begins. Run time covers only task.call.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.Callable;

/** Runs one queued radio command on the worker thread and traces its wait and run times. */
public final class TimedCall implements Callable<Object> {
    public final RadioCommandQueue tracer;
    public final SessionMode job;
    public final long startTime;
    public final CallableAction task;
    public final long startValue;

    public TimedCall(final long startValue, final long ignoredIdentifier, final SessionMode job, final CallableAction task, final RadioCommandQueue tracer) {
        this.startValue = startValue;
        this.job = job;
        // This value is the wait start in Clock time and feeds the wait measurement below.
        this.startTime = ignoredIdentifier;
        this.task = task;
        this.tracer = tracer;
    }

    @Override
    public final Object call() throws IOException, InterruptedException, RadioCommandException {
        final long identifier = startValue;
        final SessionMode job = this.job;
        final long waitStartedAtNanos = startTime;
        final CallableAction task = this.task;
        final RadioCommandQueue tracer = this.tracer;
        // Records the executing thread on the queue before the command runs.
        tracer.workerThread = Thread.currentThread();
        final long startedAtNanos = Clock.now();
        // For example, if the wait started at 1,000 and call begins at 4,000, waitNanos is 3,000
        // in both log entries.
        final long waitNanos = startedAtNanos - waitStartedAtNanos;
        tracer.logCommand(identifier, job, "started", waitNanos, 0L);
        try {
            return task.call();
        } finally {
            // The finished entry is logged even when the task throws, and the exception still
            // propagates.
            tracer.logCommand(identifier, job, "finished", waitNanos, Clock.now() - startedAtNanos);
        }
    }
}
