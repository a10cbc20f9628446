package unnamed;

import android.os.Handler;

/**
 * Polls the radio's CAT status at a fixed period on a handler's thread until cancelled.
 */
public class CatPoller implements Runnable {
    public final Handler handler;
    public final Runnable poll;
    public final long periodMillis;
    private volatile boolean cancelled;

    public CatPoller(Handler handler, Runnable poll, long periodMillis) {
        this.handler = handler;
        this.poll = poll;
        this.periodMillis = periodMillis;
    }

    /** Polls now and then every period until cancel(). */
    public void start() {
        cancelled = false;
        handler.post(this);
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        poll.run();
        if (!cancelled) {
            handler.postDelayed(this, periodMillis);
        }
    }

    /** No further poll runs; a pending one is removed. */
    public void cancel() {
        cancelled = true;
        handler.removeCallbacks(this);
    }
}
