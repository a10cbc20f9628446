/*
 * Runs an AsyncLookupTask as a FutureTask and cancels a linked CompletableFuture when that task is
 * cancelled.
 */
package unnamed;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;

public final class CancelPropagatingTask extends FutureTask {
    public final CompletableFuture<?> future;

    public CancelPropagatingTask(AsyncLookupTask task, CompletableFuture<?> future) {
        super(task);
        this.future = future;
    }

    @Override
    public void done() {
        // done runs however the task ends, whether normally, by failure or by cancellation, but
        // only cancellation is passed on.
        if (isCancelled()) {
            future.cancel(false);
        }
    }
}
