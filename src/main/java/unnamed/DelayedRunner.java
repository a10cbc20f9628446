/*
 * Posts one shared task on an Android Handler after an initial delay, using the scheduled flag so
 * the task is never posted twice while pending. start posts it, and cancel, stop and close all
 * clear the flag and remove the pending callback. If posting is refused or throws, the flag is
 * reset and any throwable goes to the error consumer.
 */
package unnamed;

import android.os.Handler;

public final class DelayedRunner implements AutoCloseable {
    public final HandlerWrapper handler;

    public final Runnable action;

    public final long minDelay;

    public final long delay;

    public final UiTaskConsumer errorHandler;

    public boolean scheduled;

    public final DispatchRunnable2 task;

    public DelayedRunner(Handler handler, Runnable action, long minInterval) {
        this(handler, action, minInterval, 0L);
    }

    public DelayedRunner(Handler handler, Runnable action, long minInterval, long delay) {
        this.handler = new HandlerWrapper(handler);
        this.action = action;
        this.errorHandler = new UiTaskConsumer(5);
        this.task = new DispatchRunnable2(1, this);
        // The interval is clamped to at least 1, so 0 or -10 becomes 1, and the delay is clamped
        // to 0 or more, so -5 becomes 0.
        this.minDelay = Math.max(1L, minInterval);
        this.delay = Math.max(0L, delay);
    }

    public void start() {
        // Repeated start calls do nothing until cancel or a failed post clears the flag.
        if (scheduled) {
            return;
        }
        scheduled = true;
        postWithDelay(task, delay);
    }

    public void cancel() {
        scheduled = false;
        handler.handler.removeCallbacks(task);
    }

    /** cancel under the name the pollers' owners call it by. */
    public void stop() {
        cancel();
    }

    @Override
    public void close() {
        cancel();
    }

    public void postWithDelay(DispatchRunnable2 task, long delayMs) {
        try {
            Handler handler = this.handler.handler;
            boolean posted = handler.postDelayed(task, delayMs);
            // postDelayed returns false when the handler does not accept the message, so the flag
            // is reset and a later start can try again.
            if (!posted) {
                scheduled = false;
                return;
            }
            return;
        } catch (RuntimeException | LinkageError ex) {
            Throwable throwable = ex;
            scheduled = false;
            try {
                errorHandler.accept(throwable);
            } catch (RuntimeException ignored) {
            } catch (LinkageError ignored) {
            }
        }
    }
}
