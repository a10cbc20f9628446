package unnamed;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A deferred start: schedule runs the task on the executor after a delay. count goes up with every
 * scheduled run, so a reader that saw one count and later sees another knows the gate moved on
 * meanwhile. started is set by the first caller that starts the gate.
 */
public class Gate {
    public final AtomicLong count = new AtomicLong();
    public final ScheduledExecutorService executor;
    public final Runnable task;
    public boolean started;

    public Gate(ScheduledExecutorService executor, Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    public ScheduledFuture<?> schedule(long delayMillis) {
        count.incrementAndGet();
        return executor.schedule(task, Math.max(0L, delayMillis), TimeUnit.MILLISECONDS);
    }
}
