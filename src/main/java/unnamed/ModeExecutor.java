/*
 * Executes tasks by mode: mode 0 hands them to the app singleton's cache executor, and any other
 * mode runs them synchronously on the calling thread.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ModeExecutor implements Executor {
    public final int mode;

    public ModeExecutor(int mode) {
        this.mode = mode;
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (mode) {
            case 0 -> AppSingleton.getInstance().cache.executor.execute(runnable);
            default -> runnable.run();
        }
    }
}
