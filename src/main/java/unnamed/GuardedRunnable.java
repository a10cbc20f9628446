/*
 * Runs a wrapped action only while its UiPoster is open and the poster's activity is neither
 * finishing nor destroyed. Kind 0 first removes the action from the poster's pendingTasks, so a
 * posted task leaves the pending set whether or not it runs; any other kind only checks. The
 * poster's state is read under the poster's own lock, and the action runs outside it.
 */
package unnamed;

import android.app.Activity;

public final class GuardedRunnable implements Runnable {
    public final int kind;
    public final UiPoster poster;
    public final Runnable action;

    public GuardedRunnable(UiPoster activity,
        Runnable action, int kind) {
        this.kind = kind;
        poster = activity;
        this.action = action;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            final UiPoster host = poster;
            final Runnable runnable = action;
            // The removal comes before the closed check, so an aborted task is still dropped from
            // the pending set.
            synchronized (host) {
                host.pendingTasks
                    .remove(runnable);
            }
            final Activity toRun = host.activity;
            final boolean abort;
            synchronized (host) {
                abort = host.closed;
            }
            if (abort || toRun.isFinishing()
                || toRun.isDestroyed()) {
                return;
            }
            // Both locks have been released by now, so the action does not run while holding the
            // poster's lock.
            runnable.run();
            break;
        default:
            final UiPoster bridge = poster;
            final Runnable decodeTask = action;
            final Activity targetActivity =
                bridge.activity;
            final boolean activityClosed;
            synchronized (bridge) {
                activityClosed = bridge.closed;
            }
            if (activityClosed
                || targetActivity.isFinishing()
                || targetActivity.isDestroyed()) {
                return;
            }
            decodeTask.run();
            break;
        }
    }
}
