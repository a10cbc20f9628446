package unnamed;

import java.util.Objects;

/**
 * Runnable that cancels its continuation with a timeout exception when it runs.
 */
public final class TimeoutTask extends DispatchSink implements Runnable {

    public final long timeMillis;
    // The caller's continuation, resumed when the block completes or the timeout fires.
    public final BaseContinuation continuation;

    public TimeoutTask(long timeoutMillis, BaseContinuation continuation) {
        super(continuation, Objects.requireNonNull(continuation.getContext()));
        this.timeMillis = timeoutMillis;
        this.continuation = continuation;
    }

    @Override
    public final String describe() {
        // Appends the delay, for example "(timeMillis=5000)".
        return new StringBuilder(super.describe()).append("(timeMillis=").append(this.timeMillis).append(')').toString();
    }

    @Override
    public final void run() {
        StationUtils.dispatcherOrDefault(this.context);
        String message = "Timed out waiting for " + this.timeMillis + " ms";
        // Cancels this block with an exception that names the delay, for example "Timed out
        // waiting for 5000 ms"; the continuation then resumes with that failure.
        this.cancelWith(new PipelineCancellationException(message, this));
    }
}
