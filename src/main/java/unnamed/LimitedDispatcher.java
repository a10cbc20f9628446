package unnamed;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A view of another dispatcher that runs at most parallelism blocks at a time. Blocks wait in a
 * queue; each running worker drains it, and after 16 blocks in a row hands itself back to the
 * underlying dispatcher so that other work gets its turn.
 */
public final class LimitedDispatcher extends ContinuationDispatcher {
    public final ContinuationDispatcher dispatcher;
    public final int parallelism;
    public final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    public final Object workerAllocationLock = new Object();
    public volatile int runningWorkers;

    public LimitedDispatcher(ContinuationDispatcher dispatcher, int parallelism) {
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
    }

    /** A tighter limit wraps this view again; a looser one changes nothing. */
    @Override
    public ContinuationDispatcher limitedParallelism(int parallelism) {
        AlignmentWindow.checkParallelism(parallelism);
        if (parallelism >= this.parallelism) {
            return this;
        }
        return super.limitedParallelism(parallelism);
    }

    @Override
    public void dispatch(Composable context, Runnable block) {
        Runnable worker = enqueue(block);
        if (worker != null) {
            dispatcher.dispatch(this, worker);
        }
    }

    @Override
    public void dispatchYield(Composable context, Runnable block) {
        Runnable worker = enqueue(block);
        if (worker != null) {
            dispatcher.dispatchYield(this, worker);
        }
    }

    /** Queues the block, and returns a new worker when one may start, else null. */
    private Runnable enqueue(Runnable block) {
        queue.add(block);
        if (runningWorkers >= parallelism || !tryAllocateWorker()) {
            return null;
        }
        Runnable task = obtainTaskOrDeallocateWorker();
        return task == null ? null : new Worker(task);
    }

    private boolean tryAllocateWorker() {
        synchronized (workerAllocationLock) {
            if (runningWorkers >= parallelism) {
                return false;
            }
            runningWorkers++;
            return true;
        }
    }

    /**
     * The next queued block, or null once the queue is empty, in which case the worker's slot is
     * given back. A block queued while the slot was being given back takes the slot again.
     */
    private Runnable obtainTaskOrDeallocateWorker() {
        while (true) {
            Runnable next = queue.poll();
            if (next != null) {
                return next;
            }
            synchronized (workerAllocationLock) {
                runningWorkers--;
                if (queue.isEmpty()) {
                    return null;
                }
                runningWorkers++;
            }
        }
    }

    @Override
    public String toString() {
        return dispatcher + ".limitedParallelism(" + parallelism + ")";
    }

    private final class Worker implements Runnable {
        private Runnable currentTask;

        Worker(Runnable task) {
            this.currentTask = task;
        }

        @Override
        public void run() {
            int fairnessCounter = 0;
            while (true) {
                try {
                    currentTask.run();
                } catch (Throwable e) {
                    StationUtils.handleCoroutineException(EmptyContext.INSTANCE, e);
                }
                Runnable next = obtainTaskOrDeallocateWorker();
                if (next == null) {
                    return;
                }
                currentTask = next;
                // After 16 blocks the worker yields its thread back to the underlying dispatcher.
                if (++fairnessCounter >= 16 && dispatcher.isDispatchNeeded(LimitedDispatcher.this)) {
                    dispatcher.dispatch(LimitedDispatcher.this, this);
                    return;
                }
            }
        }
    }
}
