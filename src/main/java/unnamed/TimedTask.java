/*
 * Wraps one queued action so that it runs at most once, records timing around it, returns a
 * semaphore permit, and then hands the outcome to a callback. The constructor takes the next id
 * from the owner's sequence and stamps the enqueue time. run() claims the task, logs start and
 * finish with wait and run durations, releases the permit in a finally block, and only then
 * invokes the callback.
 */
package unnamed;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TimedTask implements Runnable, Timestamped {
    public final RadioCommandQueue queue;
    public final long id;
    public final long startNanos;
    public final AtomicBoolean claimed;
    public final SessionMode kind;
    public final Action body;
    public final ErrorHandler errorHandler;
    public final java.util.concurrent.Semaphore permit;

    public TimedTask(RadioCommandQueue owner, Action body, ErrorHandler callback, Semaphore semaphore, SessionMode kind) {
        this.queue = owner;
        // Each task takes a distinct id from the owner's counter, so ids increase in creation
        // order within one queue.
        this.id = owner.sequence.getAndIncrement();
        this.startNanos = Clock.now();
        this.claimed = new AtomicBoolean();
        this.kind = kind;
        this.body = body;
        this.errorHandler = callback;
        this.permit = semaphore;
    }

    @Override
    public SessionMode getRange() {
        return kind;
    }

    /**
     * Reports the sequence id rather than a clock reading, so ordering by this value follows
     * creation order.
     */
    @Override
    public long getTimestamp() {
        return this.id;
    }

    @Override
    public void run() {
        // Only the first caller to flip the flag runs the body; later or concurrent calls return
        // without logging, running or releasing a permit.
        if (!this.claimed.compareAndSet(false, true)) {
            return;
        }
        this.queue.workerThread = Thread.currentThread();
        long taskStart = Clock.now();
        // The first duration is the time spent waiting between construction and start.
        this.queue.logCommand(this.id, this.kind, "started", taskStart - this.startNanos, 0L);
        Throwable failure = null;
        try {
            this.body.run();
        } catch (Exception | LinkageError bodyFailure) {
            failure = bodyFailure;
        } finally {
            long taskEnd = Clock.now();
            this.queue.logCommand(this.id, this.kind, "finished", taskStart - this.startNanos, taskEnd - taskStart);
            // The permit is returned whether the body succeeded or failed, and before the callback
            // runs.
            this.permit.release();
        }
        // A failing callback goes to the owner's handler; if that fails too, both are reported together.
        try {
            // The callback receives null when the body completed normally.
            this.errorHandler.handle(failure);
        } catch (RuntimeException | LinkageError callbackFailure) {
            try {
                this.queue.completionHandler.onFailure(callbackFailure);
            } catch (RuntimeException | LinkageError handlerFailure) {
                callbackFailure.addSuppressed(handlerFailure);
                RadioCommandQueue.printCallbackFailure(callbackFailure);
            }
        }
    }

}
