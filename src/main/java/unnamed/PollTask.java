package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Refreshes the weather overlay every five minutes while it is enabled, shown and not stopped.
 * The first start waits until the poll is armed and ready; timer is the poll itself, kept under
 * that name for the callers that start it.
 */
public final class PollTask implements Runnable {
    private static final long INTERVAL_MS = 300000L;

    public final NwsAlertPresenter presenter;
    public final PollTask timer;
    private final Handler handler;
    public boolean enabled;
    public boolean visible;
    public boolean stopped;
    public boolean cancelled;
    public boolean armed;
    public boolean ready;
    public boolean started;
    public boolean lastResult;
    public long lastRefresh;
    public long startedAtMillis;

    public PollTask(NwsAlertPresenter presenter) {
        this.presenter = presenter;
        this.timer = this;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        if (stopped || cancelled || !enabled || !visible) {
            return;
        }
        long now = Clock.source.getAsLong();
        // A clock that went backwards also refreshes.
        if (now < lastRefresh || now - lastRefresh >= INTERVAL_MS) {
            lastRefresh = now;
            presenter.scheduleRefresh();
        }
        reschedule(false);
    }

    public void start() {
        if (stopped || cancelled) {
            return;
        }
        started = true;
        reschedule(true);
    }

    /** Drops any queued run and queues the next one, now or one interval from now. */
    public void reschedule(boolean immediately) {
        handler.removeCallbacks(this);
        if (!started || stopped || cancelled) {
            return;
        }
        handler.postDelayed(this, immediately ? 0L : INTERVAL_MS);
    }

    /** Ends the arming step: the poll needs arming again before another start. */
    public void finish(boolean success) {
        lastResult = success;
        armed = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        reschedule(enabled);
    }

    public void setActive(boolean active) {
        this.visible = active;
        reschedule(active);
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacks(this);
    }
}
