package unnamed;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * One runtime step on a single object, chosen by the kind given at construction: the shutdown
 * hooks that stop automatic CQ (4) and the database-restore feedback (16), the startup hook that
 * opens the startup gate (21), and, as an Executor, the main-thread poster that hands work to the
 * activity's Handler (20).
 */
public final class ObjectTask implements ThrowingRunnable, Executor {
    public final int kind;
    public final Object target;

    public ObjectTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() throws Exception {
        switch (kind) {
            case 4:
                // Nothing to stop when automatic CQ was never built.
                if (target != null) {
                    ((AutoCq) target).close();
                }
                return;
            case 16:
                if (target != null) {
                    ((RestoreFeedback) target).close();
                }
                return;
            case 21:
                // Once the startup work has run, a resume refreshes radio and location at once.
                ((StartupGate) target).complete();
                return;
            default:
                throw new IllegalStateException("ObjectTask kind " + kind + " is not a runnable step");
        }
    }

    /** Kind 20: posts the command to the main thread; a Handler whose looper has quit refuses it. */
    @Override
    public final void execute(Runnable command) {
        if (kind != 20) {
            throw new IllegalStateException("ObjectTask kind " + kind + " is not an executor");
        }
        if (!((Handler) target).post(command)) {
            throw new RejectedExecutionException("Main thread is no longer accepting work");
        }
    }
}
