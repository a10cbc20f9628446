/*
 * Pairs a single-thread executor with a pause flag tied to the owner's activity. setPaused posts
 * ResumeGuardRunnable work to the activity's main handler, with pending under lock collapsing
 * repeated pause requests. close marks the writer closed, drops any pending pause and stops the
 * executor. logMessage sends text to the UI log.
 */
package unnamed;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BackgroundWriter implements AutoCloseable {
    public final MainActivityBridge owner;
    public final SpotUploader handler;
    public final ThreadPoolExecutor executor;
    public final SelectionDescriber lock = new SelectionDescriber();
    public volatile boolean closed;
    /**
     * Set while a pause runnable is queued and consumed by it (ResumeGuardRunnable); count is how
     * many were consumed by a live activity. Both change only under lock.
     */
    public boolean pending;
    public int count;

    public BackgroundWriter(MainActivityBridge owner) {
        SpotUploader handler = new SpotUploader();
        ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(8);
        NamedThreadFactory threadFactory = new NamedThreadFactory(10);
        ThreadPoolExecutor.AbortPolicy abortPolicy = new ThreadPoolExecutor.AbortPolicy();
        TimeUnit milliseconds = TimeUnit.MILLISECONDS;
        this.owner = owner;
        this.handler = handler;
        // One core and one maximum thread with an eight-slot queue: a task offered while the
        // worker is busy and eight are waiting is refused by the abort policy with a
        // RejectedExecutionException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, milliseconds, queue, threadFactory, abortPolicy);
        this.executor = executor;
    }

    @Override
    public final void close() {
        this.closed = true;
        SelectionDescriber state = this.lock;
        synchronized (state) {
            this.pending = false;
        }
        // closed is written before the executor stops, and shutdownNow interrupts a running task
        // and discards queued ones.
        this.executor.shutdownNow();
    }

    public final void logMessage(String str) {
        try {
            ((ActivityBinding) this.owner.activity.controllers.ui).log(str);
            return;
        } catch (RuntimeException | LinkageError e) {
            System.err.println(str);
            return;
        }
    }

    public final void setPaused(boolean z) {
        MainActivityBridge bridge = this.owner;
        // A pause request is ignored once the activity is shutting down, finishing or destroyed,
        // while a resume request is posted in every case.
        if (z) {
            if (!bridge.activity.shuttingDown) {
                if (!bridge.activity.isFinishing()) {
                    if (!bridge.activity.isDestroyed()) {
                        SelectionDescriber state = this.lock;
                        synchronized (state) {
                            if (this.pending) {
                                return;
                            }
                            this.pending = true;
                        }
                        this.owner.activity.mainHandler.post(new ResumeGuardRunnable(this, 1));
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        this.owner.activity.mainHandler.post(new ResumeGuardRunnable(this, 0));
    }
}
