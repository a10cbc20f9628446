/*
 * Wraps a CompleterDescriber future while holding its ResultSetter owner only weakly, so the owner
 * can be collected while the future lives. Status and get calls pass straight to the delegate;
 * cancel also detaches the owner's state when it is still reachable.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class WeakCancelableFuture implements TaskFuture {
    public final CompleterDescriber delegate = new CompleterDescriber(this);

    public final WeakReference<ResultSetter> ownerRef;


    public WeakCancelableFuture(ResultSetter owner) {
        ownerRef = new WeakReference<>(owner);
    }


    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        ResultSetter owner = ownerRef.get();
        // Cancellation is attempted even when the owner is gone; the owner cleanup runs only if
        // cancellation succeeded.
        boolean cancelled = delegate.cancel(mayInterruptIfRunning);

        if (cancelled && owner != null) {
            // Clears the owner's value and completer, then completes the owner's taskFuture with
            // null.
            owner.value = null;
            owner.completer = null;
            owner.taskFuture.complete(null);
        }

        return cancelled;
    }

    @Override
    public final boolean isDone() {
        return delegate.isDone();
    }

    @Override
    public final boolean isCancelled() {
        // Cancelled is a narrower state than done: a completed or failed future is done too.
        return delegate.isCancelled();
    }

    @Override
    public final Object get() throws InterruptedException, ExecutionException {
        return delegate.get();
    }

    @Override
    public final Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.get(timeout, unit);
    }

    /** Runs listener on executor once this future is done, whether completed, failed or cancelled. */
    public final void addListener(Runnable listener, Executor executor) {
        delegate.whenComplete((value, error) -> executor.execute(listener));
    }

    @Override
    public final String toString() {
        return delegate.toString();
    }
}
