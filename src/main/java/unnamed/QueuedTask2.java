/*
 * FutureTask around a TimedCall that frees its key's semaphore and leaves the pool's executor once
 * it finishes.
 */
package unnamed;

import java.util.concurrent.FutureTask;

public final class QueuedTask2 extends FutureTask implements Timestamped {
    @Override
    public final SessionMode getRange() {
        return this.key;
    }

    @Override
    public final long getTimestamp() {
        return this.timestamp;
    }

    /**
     * FutureTask calls this on completion, cancellation or failure, releasing the per-key permit
     * and removing the task from the executor.
     */
    @Override
    public final void done() {
        this.pool.semaphoreFor(this.key).release();
        this.pool.executor.remove(this);
    }

    public final RadioCommandQueue pool;
    public final SessionMode key;
    public final long timestamp;

    @SuppressWarnings("unchecked")
    public QueuedTask2(long seq, long interval, SessionMode key, CallableAction action, RadioCommandQueue pool) {
        super(new TimedCall(interval, seq, key, action, pool));
        this.pool = pool;
        this.key = key;
        // timestamp holds the interval argument, not seq.
        this.timestamp = interval;
    }
}
