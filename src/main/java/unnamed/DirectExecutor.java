package unnamed;

import java.util.concurrent.Executor;

/*
 * Executor that runs each task directly on the calling thread.
 */
public enum DirectExecutor implements Executor {
    INSTANCE;

    @Override
    public void execute(final Runnable command) {
        // The task runs synchronously on the caller's thread, and anything it throws reaches the
        // caller.
        command.run();
    }

    @Override
    public String toString() {
        return "DirectExecutor";
    }
}
