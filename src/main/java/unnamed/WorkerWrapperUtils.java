/*
 * Waits for a worker's future inside a coroutine. A finished future's value is returned at once;
 * otherwise the coroutine suspends until the future completes or is cancelled. Any failure leaves
 * through rethrowUnchecked unchanged.
 */
package unnamed;

import androidx.work.Worker;

import java.util.concurrent.ExecutionException;

public abstract class WorkerWrapperUtils {
    /**
     * The log tag is derived once from WorkerWrapper.
     */
    public static final String TAG = TaggedLogger.tagFor("WorkerWrapper");

    public static final Object awaitFutureResult(WeakCancelableFuture wrapper, Worker worker, Dispatcher continuationImpl) {
        try {
            CompleterDescriber future = wrapper.delegate;
            try {
                if (future.isDone()) {
                    // get is retried after each interrupt, and the interrupt flag is restored once
                    // the value or failure arrives, so an interrupt neither aborts the wait nor is
                    // lost.
                    boolean wasInterrupted = false;
                    while (true) {
                        try {
                            Object result = future.get();
                            if (wasInterrupted) {
                                Thread.currentThread().interrupt();
                            }
                            return result;
                        } catch (InterruptedException e) {
                            wasInterrupted = true;
                        } catch (Throwable th) {
                            if (wasInterrupted) {
                                Thread.currentThread().interrupt();
                            }
                            throw th;
                        }
                    }
                }
            } catch (ExecutionException e2) {
                // The ExecutionException is unwrapped, so the caller sees the future's own
                // failure.
                Throwable next = e2.getCause();
                throw next;
            }
            // The continuation is armed before the completion dispatcher is registered; cancelling
            // the coroutine runs WorkerFailureHandler with the worker and wrapper.
            CompletionSource continuation = new CompletionSource(1, ActivationUtils.intercepted(continuationImpl));
            continuation.arm();
            FutureResultDispatcher dispatcher = new FutureResultDispatcher(wrapper, continuation, 0);
            // The dispatcher runs on whichever thread completes the future, success or failure.
            future.whenCompleteAsync((result, failure) -> dispatcher.run(), DirectExecutor.INSTANCE);
            continuation.onCancel(new WorkerFailureHandler(worker, wrapper));
            return continuation.awaitResult();
        } catch (Throwable th2) {
            throw rethrowUnchecked(th2);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
