/*
 * Wraps a Runnable so it runs at most once. run atomically swaps the pending reference to null, so
 * repeated or concurrent calls find null and do nothing.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class RunOnceRunnable implements Runnable {
    public final AtomicReference pending;

    public RunOnceRunnable(Runnable runnable) {
        this.pending = new AtomicReference(runnable);
    }

    @Override // java.lang.Runnable
    public final void run() {
        Runnable runnable = (Runnable) this.pending.getAndSet(null);
        if (runnable != null) {
            runnable.run();
        }
    }
}
