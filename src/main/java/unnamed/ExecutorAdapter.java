/*
 * Executor that submits each runnable to the activity's scopedTasksAlt under a label chosen by
 * kind, and reports a refused submission through the standard Executor failure,
 * RejectedExecutionException.
 */
package unnamed;

import app.belleto.app.MainActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ExecutorAdapter implements Executor {
    public final int kind;
    public final MainActivity activity;

    public ExecutorAdapter(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void execute(Runnable runnable) {
        int i = this.kind;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                // A false return from submit becomes the exception, so the caller learns the
                // runnable was not accepted; the default case differs only in its label.
                if (!mainActivity.scopedTasksAlt.submit(runnable, "activity-spot-poll")) {
                    throw new RejectedExecutionException("Network task scope is closed.");
                }
                return;
            default:
                if (!mainActivity.scopedTasksAlt.submit(runnable, "pota-activation-spot")) {
                    throw new RejectedExecutionException("Network task scope is closed.");
                }
                return;
        }
    }
}
