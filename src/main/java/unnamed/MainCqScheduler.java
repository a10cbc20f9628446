package unnamed;

import app.belleto.app.MainActivity;

/**
 * The CQ timer of the operating screen (MainActivity.cqScheduler): while the automatic CQ run
 * waits out a holdoff before its next call (its CqDecisionState), the status line is redrawn once
 * a second so the countdown it shows moves, and once more when the wait is over. The timer lapses
 * while the app is in the background; refresh() plans it again from the run's current wait when
 * the app comes back to the foreground.
 */
public final class MainCqScheduler {
    /** The longest time between two redraws of the countdown, in milliseconds. */
    public static final long TICK_MS = 1000L;

    public final MainActivity activity;
    private final Runnable tick = this::onTick;
    private boolean planned;

    public MainCqScheduler(MainActivity activity) {
        this.activity = activity;
    }

    /** Drops the planned tick and plans the next one from the CQ run's current wait. */
    public synchronized void refresh() {
        activity.mainHandler.removeCallbacks(tick);
        planned = false;
        long remaining = remainingWait();
        if (remaining > 0L) {
            planned = activity.mainHandler.postDelayed(tick, Math.min(remaining, TICK_MS));
        }
    }

    /** Whether a tick is planned: the CQ run is waiting before its next call. */
    public synchronized boolean isPlanned() {
        return planned;
    }

    private void onTick() {
        synchronized (this) {
            planned = false;
        }
        LifecycleRunner lifecycle = activity.lifecycleRunner;
        // In the background nothing is drawn, so the timer lapses; the foreground return plans
        // it again.
        if (lifecycle != null && !activity.shuttingDown && !activity.inBackground) {
            lifecycle.host.refreshStatus();
            refresh();
        }
    }

    /**
     * The time left of the CQ run's holdoff on the app clock (as the status line counts it), in
     * milliseconds; 0 when it waits on nothing or no runtime is attached.
     */
    private long remainingWait() {
        LifecycleRunner lifecycle = activity.lifecycleRunner;
        if (lifecycle == null) {
            return 0L;
        }
        Object controller = activity.controllers == null ? null : activity.controllers.cqController;
        if (!(controller instanceof AutoCqController cqRun)) {
            return 0L;
        }
        CqDecisionState waits = cqRun.waits;
        if (waits == null || waits.decision == CallerPhase.NONE || waits.decisionExtra < 0L) {
            return 0L;
        }
        return Math.max(0L, waits.decisionExtra - lifecycle.host.nowMillis());
    }
}
