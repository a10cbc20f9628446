package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The delayed retry of a LoTW history report that LoTW was still busy with
 * (QsoSyncManager.scheduleRetry, kind 5). When it runs it marks itself active, so a handle stored
 * after this point is not kept, drops its own handle and runs the continuation, unless the import
 * was stopped or restarted (a new generation) in the meantime.
 */
public final class EntryTask implements Runnable {
    public final QsoSyncManager sync;
    public final AtomicBoolean active;
    public final long generation;
    public final Runnable continuation;
    public final int kind;

    public EntryTask(QsoSyncManager sync, AtomicBoolean active, long generation, Runnable continuation, int kind) {
        this.sync = sync;
        this.active = active;
        this.generation = generation;
        this.continuation = continuation;
        this.kind = kind;
    }

    @Override
    public void run() {
        active.set(true);
        synchronized (sync) {
            // Only this retry's own handle is dropped; a newer one stays for cancelScheduledRetry.
            if (sync.retryTask instanceof ResourceReleaser && ((ResourceReleaser) sync.retryTask).second == this) {
                sync.retryTask = null;
            }
        }
        if (((AtomicLong) sync.generation).get() != generation || !((AtomicBoolean) sync.importActive).get()) {
            return;
        }
        if (((AtomicBoolean) sync.programStates).get()) {
            sync.stopImport("LoTW history import stopped by operator.");
            return;
        }
        continuation.run();
    }
}
