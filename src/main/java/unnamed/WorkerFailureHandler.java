/*
 * Handles a worker failure: the code of a CodedCancellationException goes into worker.c through
 * compareAndSet from -256, then the worker's future is cancelled without interrupting.
 */
package unnamed;

import androidx.work.Worker;

import kotlin.Unit;

public final class WorkerFailureHandler implements Invokable {
    public final Worker worker;
    public final WeakCancelableFuture future;

    public WorkerFailureHandler(Worker worker, WeakCancelableFuture future) {
        this.worker = worker;
        this.future = future;
    }

    @Override
    public final Object invoke(Object p1) {
        Throwable throwable = (Throwable) p1;
        if (throwable instanceof CodedCancellationException) {
            int stopReason = ((CodedCancellationException) throwable).code;
            // Record the stop reason only if none was set before
            this.worker.c.compareAndSet(-256, stopReason);
        }
        // Cancelling runs for every throwable, coded or not.
        this.future.cancel(false);
        return Unit.INSTANCE;
    }
}
