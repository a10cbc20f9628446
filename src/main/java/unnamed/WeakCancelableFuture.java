package unnamed;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class WeakCancelableFuture implements TaskFuture {
    public final CompleterDescriber delegate = new CompleterDescriber(this);

    /**
     * Held weakly so this future does not keep its owner reachable.
     */
    public final WeakReference<ResultCallback> ownerRef;


    public WeakCancelableFuture(ResultCallback owner) {
        ownerRef = new WeakReference<>(owner);
    }


    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The owner is read before cancelling so it can still be reset after a successful cancel.
        ResultCallback owner = ownerRef.get();
        boolean cancelled = delegate.cancel(mayInterruptIfRunning);

        // The owner is reset only when cancel succeeded and the owner has not been collected.
        // Otherwise the cancel result is returned alone.
        if (cancelled && owner != null) {
            owner.value = null;
            owner.completer = null;
            owner.taskFuture.execute(null);
        }

        return cancelled;
    }

    @Override
    public final boolean isDone() {
        return delegate.isDone();
    }

    @Override
    public final boolean isCancelled() {
        // Cancelled means the delegate holds a CancelledResult. This is not the same as isDone.
        return delegate.value instanceof CancelledResult;
    }

    @Override
    public final Object get() {
        return delegate.get();
    }

    @Override
    public final Object get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        return delegate.get(timeout, unit);
    }

    @Override
    public final String toString() {
        return delegate.toString();
    }
}
