package unnamed;

import kotlin.Unit;

import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

/**
 * Event loop run by one thread: a queue of ready blocks and a heap of delayed tasks ordered by
 * due time. The owning thread calls processNextEvent until it returns Long.MAX_VALUE (nothing
 * left); other threads add work through dispatch, which wakes the owner. After shutdown no new
 * work is accepted here: it goes to the fallback executor instead.
 */
public abstract class EventLoopBase extends CountedDispatcher implements RadioTransport {
    /** Ties in due time are broken by submission order. */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    public final ConcurrentLinkedQueue<Runnable> ready = new ConcurrentLinkedQueue<>();
    public final PriorityQueue<DelayedTask> delayed = new PriorityQueue<>();
    public volatile boolean completed;

    /** The thread that runs this loop, or null while none does. */
    public abstract Thread getThread();

    /** One delayed block; disposing it before it is due removes it from the heap. */
    public final class DelayedTask implements Comparable<DelayedTask>, ErrorListener, Runnable {
        public final long dueNanos;
        public final long sequence = SEQUENCE.incrementAndGet();
        public final Runnable block;
        /** Handle at the fallback executor once shutdown has handed this task over; guarded by delayed. */
        private ErrorListener fallback;

        public DelayedTask(long dueNanos, Runnable block) {
            this.dueNanos = dueNanos;
            this.block = block;
        }

        @Override
        public final int compareTo(DelayedTask other) {
            long difference = dueNanos - other.dueNanos;
            if (difference != 0L) return difference < 0L ? -1 : 1;
            return Long.compare(sequence, other.sequence);
        }

        @Override
        public final void run() {
            block.run();
        }

        @Override
        public final void dispose() {
            ErrorListener handed;
            synchronized (delayed) {
                delayed.remove(this);
                handed = fallback;
            }
            if (handed != null) handed.dispose();
        }
    }

    public static long delayToNanos(long timeMillis) {
        if (timeMillis <= 0L) return 0L;
        // Delays too long for nanoseconds are capped instead of overflowing.
        return timeMillis >= Long.MAX_VALUE / 1000000L ? Long.MAX_VALUE : timeMillis * 1000000L;
    }

    @Override
    public final void dispatch(Composable context, Runnable block) {
        enqueueBlock(block);
    }

    public final void enqueueBlock(Runnable block) {
        if (!completed) {
            ready.add(block);
            unpark();
            if (completed && ready.remove(block)) FallbackExecutor.INSTANCE.enqueueBlock(block);
        } else {
            FallbackExecutor.INSTANCE.enqueueBlock(block);
        }
    }

    public final void unpark() {
        Thread thread = getThread();
        if (thread != null && Thread.currentThread() != thread) {
            LockSupport.unpark(thread);
        }
    }

    public final DelayedTask schedule(long timeMillis, Runnable block) {
        long now = System.nanoTime();
        long delay = delayToNanos(timeMillis);
        long due = delay >= Long.MAX_VALUE - now ? Long.MAX_VALUE : now + delay;
        DelayedTask task = new DelayedTask(due, block);
        if (completed) {
            // A finished loop hands its timers to the fallback executor.
            return FallbackExecutor.INSTANCE.schedule(timeMillis, block);
        }
        synchronized (delayed) {
            delayed.add(task);
        }
        unpark();
        return task;
    }

    /** invokeOnTimeout: runs block after timeMillis; dispose cancels it. */
    @Override
    public ErrorListener open(long timeMillis, TimeoutTask block, Composable context) {
        return schedule(timeMillis, block);
    }

    /** scheduleResumeAfterDelay: resumes the continuation with Unit once the delay has passed. */
    @Override
    public void deliver(long timeMillis, CompletionSource continuation) {
        DelayedTask task = schedule(timeMillis,
                () -> continuation.resumeUndispatched(this, Unit.INSTANCE));
        continuation.onCancel(new DisposeOnCancel(task));
    }

    /** Moves every due delayed task to the ready queue. */
    private void moveDueTasks() {
        long now = System.nanoTime();
        synchronized (delayed) {
            while (true) {
                DelayedTask head = delayed.peek();
                if (head == null || head.dueNanos - now > 0L) return;
                delayed.poll();
                ready.add(head);
            }
        }
    }

    /**
     * Runs at most one ready block and returns how long the caller may park: 0 when more work is
     * ready, the time to the next delayed task, or Long.MAX_VALUE when there is nothing at all.
     */
    public long processNextEvent() {
        if (runNext()) return 0L;
        moveDueTasks();
        Runnable block = ready.poll();
        if (block != null) {
            block.run();
            return 0L;
        }
        return pollTimeout();
    }

    @Override
    public long pollTimeout() {
        TaskDeque unconfined = this.queue;
        if (unconfined != null && !unconfined.isEmpty()) return 0L;
        if (!ready.isEmpty()) return 0L;
        synchronized (delayed) {
            DelayedTask head = delayed.peek();
            if (head == null) return Long.MAX_VALUE;
            return Math.max(0L, head.dueNanos - System.nanoTime());
        }
    }

    public final boolean isEmpty() {
        TaskDeque unconfined = this.queue;
        if (unconfined != null && !unconfined.isEmpty()) return false;
        synchronized (delayed) {
            return ready.isEmpty() && delayed.isEmpty();
        }
    }

    /**
     * Stops accepting work, runs what is ready, and hands the remaining delayed tasks to the
     * fallback executor so their timers still fire.
     */
    @Override
    public void shutdown() {
        completed = true;
        Runnable block;
        while ((block = ready.poll()) != null) {
            block.run();
        }
        long now = System.nanoTime();
        while (true) {
            DelayedTask task;
            synchronized (delayed) {
                task = delayed.poll();
                if (task == null) return;
                long remainingMillis = Math.max(0L, (task.dueNanos - now) / 1000000L);
                task.fallback = FallbackExecutor.INSTANCE.schedule(remainingMillis, task.block);
            }
        }
    }

    /** Disposes the delayed resume when the waiting continuation is cancelled. */
    public static final class DisposeOnCancel implements Invokable {
        public final ErrorListener handle;

        public DisposeOnCancel(ErrorListener handle) {
            this.handle = handle;
        }

        @Override
        public final Object invoke(Object cause) {
            handle.dispose();
            return Unit.INSTANCE;
        }
    }
}
