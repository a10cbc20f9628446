package unnamed;

import app.belleto.app.MainActivity;

/**
 * The UI-thread step of the clock callbacks of MainActivityBridge. Kind 1 follows a change of the
 * time base (value: the step in nanoseconds): it is logged, and the clock displays and the status
 * line are rebuilt against the new time. Kind 0 follows the start of a new slot (value: seconds
 * into the slot): the status line is redrawn for it. Nothing runs once the activity is going.
 */
public final class TimeTask implements Runnable {
    public final MainActivity activity;
    public final long value;
    public final int kind;

    public TimeTask(MainActivity activity, long value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        ClockHost clock = (ClockHost) activity.controllers.clockHost;
        if (kind == 1) {
            clock.bridge.logEvent("Time base changed by " + (value / 1000000L) + " ms");
            clock.resetClock();
            return;
        }
        ((StatusCoordinator) activity.controllers.status).refresh();
    }
}
