package unnamed;

import java.util.function.Consumer;

/**
 * Delivers a remote-history merge failure to its consumer; posted to the UI thread so the
 * consumer never runs on the worker that failed.
 */
public final class MergeFailureTask implements Runnable {
    public final Consumer consumer;
    public final Throwable error;
    public final int kind;

    public MergeFailureTask(Consumer consumer, Throwable error, int kind) {
        this.consumer = consumer;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        consumer.accept(error);
    }
}
