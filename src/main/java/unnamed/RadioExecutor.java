package unnamed;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs radio work (such as a manual frequency read) off the UI thread on the executor it wraps.
 * tryExecute reports whether the task was taken; a refused task is logged under its name and
 * never runs.
 */
public final class RadioExecutor {
    public final Executor executor;

    public RadioExecutor(Executor executor) {
        this.executor = executor;
    }

    public boolean tryExecute(Runnable task, String name) {
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            Log.w("BelleTo", "Radio task refused: " + name);
            return false;
        }
    }
}
