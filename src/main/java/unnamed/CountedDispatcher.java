/*
 * Counts users of a dispatcher in one long and calls shutdown once the count drains after a
 * shutdown request, and also keeps a lazily created queue of tasks. acquire raises the count and
 * release lowers it. enqueue adds tasks and runNext runs them one at a time on the caller's
 * thread.
 */
package unnamed;

/**
 * Dispatcher that counts its users and keeps a queue of tasks to run.
 * Forced uses are counted in the upper 32 bits of {@link #pendingTasks}.
 */
public abstract class CountedDispatcher extends ContinuationDispatcher {

    public static final int FLAG_NONE = 0;

    /**
     * Ordinary uses add 1 and forced uses add 2^32, so one acquire(true) plus one acquire(false)
     * gives 0x1_0000_0001.
     */
    public long pendingTasks;
    public boolean shutdownRequested;
    public TaskDeque queue;

    public abstract void shutdown();

    public final boolean runNext() {
        TaskDeque queue = this.queue;
        if(queue == null) {
            return false;
        }

        // Takes the oldest task. An absent or empty queue makes runNext return false without
        // running anything.
        QueuedTask task = queue.isEmpty() ? null : (QueuedTask) queue.removeFirst();
        if(task == null) {
            return false;
        }

        task.run();
        return true;
    }

    public final void enqueue(QueuedTask task) {
        TaskDeque queue = this.queue;
        if(queue == null) {
            // The queue is created only on the first enqueue, which is why runNext has to handle a
            // null queue.
            queue = new TaskDeque();
            this.queue = queue;
        }

        queue.addLast(task);
    }

    public final void acquire(boolean force) {
        // Only a non-forced acquire sets shutdownRequested. A dispatcher that has only ever had
        // forced acquires never shuts down from release.
        pendingTasks += force ? 0x1_0000_0000L : 1L;
        if(!force) {
            shutdownRequested = true;
        }
    }

    public final void release(boolean force) {
        // Example: starting from 0x1_0000_0001, release(false) leaves 0x1_0000_0000 and no
        // shutdown runs; a following release(true) reaches 0, and shutdown runs if a non-forced
        // acquire happened earlier.
        if((pendingTasks -= force ? 0x1_0000_0000L : 1L) <= 0L && shutdownRequested) {
            shutdown();
        }
    }

    public abstract long pollTimeout();
}
