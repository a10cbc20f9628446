package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs one blocking radio call on its own thread and waits for it until a deadline on the
 * elapsed-realtime clock. When the deadline passes first, the abort action runs (it tells the
 * radio to stop) and the wait fails with a TimeoutException; cancel stops a call still running.
 */
public class DeadlineTask {
    public final Runnable onTimeout;
    public final long deadlineMs;
    public final FutureTask<String> future;
    public final Thread worker;

    public DeadlineTask(Runnable onTimeout, long deadlineMs, Callable<String> call) {
        this.onTimeout = onTimeout;
        this.deadlineMs = deadlineMs;
        this.future = new FutureTask<>(call);
        this.worker = new Thread(this.future, "deadline-task");
        this.worker.setDaemon(true);
        this.worker.start();
    }

    /** The call's result; its own failure is rethrown as it was thrown. */
    public String await() throws Exception {
        long remaining = deadlineMs - Clocks.elapsedMillis();
        try {
            if (remaining <= 0L) {
                throw new TimeoutException("Radio call deadline already passed");
            }
            return future.get(remaining, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeout) {
            future.cancel(true);
            onTimeout.run();
            throw timeout;
        } catch (ExecutionException failed) {
            Throwable cause = failed.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw failed;
        }
    }

    /** Stops the call if it still runs; a finished call is left as it is. */
    public void cancel() {
        if (!future.isDone()) {
            future.cancel(true);
        }
    }
}
