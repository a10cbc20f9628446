/*
 * Passes a finished WeakCancelableFuture's outcome to a CompletionSource. Cancellation becomes
 * setCancelled(null), a value goes to complete, and a failure is wrapped in a Failure holding the
 * ExecutionException's cause. Mode 0 reads the delegate with a get that keeps waiting through
 * interrupts; any other mode reads through Describable.getDone.
 */
package unnamed;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

public final class FutureResultDispatcher implements Runnable {
    public final int mode;
    public final WeakCancelableFuture future;
    public final CompletionSource callback;


    public FutureResultDispatcher(WeakCancelableFuture future, CompletionSource callback, int mode) {
        this.mode = mode;
        this.future = future;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        CompletionSource completionSource = this.callback;
        WeakCancelableFuture weakFuture = this.future;
        switch (mode) {
            case 0:
                if (weakFuture.isCancelled()) {
                    completionSource.setCancelled(null);
                    break;
                }
                // Wait for the result without giving up on interrupts, restoring the flag afterwards
                boolean interrupted = false;
                Object value;
                try {
                    while (true) {
                        try {
                            // An InterruptedException loops back to get again. For example, two
                            // interrupts followed by a value leave interrupted true, and the
                            // interrupt flag is set again before complete runs.
                            value = weakFuture.delegate.get();
                            break;
                        } catch (InterruptedException e) {
                            interrupted = true;
                        } catch (Throwable th) {
                            if (interrupted) {
                                Thread.currentThread().interrupt();
                            }
                            throw th;
                        }
                    }
                } catch (ExecutionException e) {
                    Throwable cause = ((Throwable)e).getCause();
                    // A null cause throws NullPointerException here instead of completing.
                    Objects.requireNonNull(cause);
                    completionSource.complete(new Failure(cause));
                    break;
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                completionSource.complete(value);
                break;
            default:
                if (weakFuture.isCancelled()) {
                    completionSource.setCancelled(null);
                } else {
                    try {
                        completionSource.complete(Describable.getDone(weakFuture));
                    } catch (ExecutionException e) {
                        Throwable cause2 = e.getCause();
                        // A null cause throws StrictNullException with its stack trace trimmed at
                        // BelletoUtils, and complete is not called.
                        if (cause2 == null) {
                            StrictNullException tmp = new StrictNullException();
                            BelletoUtils.trimStackTrace(tmp, BelletoUtils.class.getName());
                            throw tmp;
                        }
                        completionSource.complete(new Failure(cause2));
                    }
                }
                break;
        }
    }
}
